/*
 * Renders one admin audit entry in a Column: a bold action title, an optional detail clipped to
 * three lines, then a small timestamp-and-author footer.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lannerel.journalteacher.data.AdminAuditDto

@Composable
internal fun ColumnScope.AdminAuditItem(audit: AdminAuditDto) {
    // A blank action shows a placeholder label instead of an empty title.
    Text(audit.action.ifBlank { "Действие" }, color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    if (audit.detail.isNotBlank()) {
        Text(audit.detail, color = ink2, fontSize = 11.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
    // Blank parts are filtered out before joining, so one missing value leaves no dangling
    // separator.
    Text(
        listOf(audit.ts, audit.who).filter { it.isNotBlank() }.joinToString(" · "),
        color = ink3,
        fontSize = 9.sp,
        modifier = Modifier.padding(top = 4.dp)
    )
}
