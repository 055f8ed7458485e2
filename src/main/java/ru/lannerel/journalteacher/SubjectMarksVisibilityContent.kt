/*
 * Shows the detail block for one SubjectSummary: a divider, an absence count when there is one,
 * then one row per mark in reverse list order. Each row shows a formatted date, a topic and a
 * colored tile with the mark.
 */
package ru.lannerel.journalteacher

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter

/**
 * As an extension on AnimatedVisibilityScope, this can only be called from inside an
 * animated-visibility content block.
 */
@Composable
internal fun AnimatedVisibilityScope.SubjectMarksContent(summary: SubjectSummary) {
    Column(Modifier.padding(top = 8.dp)) {
        HorizontalDivider(color = line)
        // The absence line appears only for a positive count, so zero hides it entirely.
        if (summary.absent > 0) {
            Text(
                "Пропусков: ${summary.absent}",
                Modifier.padding(top = 6.dp),
                color = warn,
                fontSize = 12.sp
            )
        }
        // В обратном порядке; исходный список не меняется.
        summary.marks.reversed().forEach { mark ->
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When parseDate returns null, the raw date string is shown unchanged; the fixed
                // 62dp width keeps topics aligned from row to row.
                Text(
                    parseDate(mark.date)?.format(DateTimeFormatter.ofPattern("d MMM", RU)) ?: mark.date,
                    Modifier.width(62.dp),
                    color = ink3,
                    fontSize = 12.sp
                )
                // Weight gives the topic all width left after the date and tile; an empty or
                // whitespace-only topic shows the placeholder, and long text is cut to one line
                // with an ellipsis.
                Text(
                    mark.topic.ifBlank { "Без темы" },
                    Modifier.weight(1f),
                    color = ink2,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The tile is a fixed 34x24dp, with its background taken from markTileColor for
                // the mark value.
                Box(
                    Modifier.size(34.dp, 24.dp).clip(RoundedCornerShape(7.dp)).background(markTileColor(mark.mark)),
                    contentAlignment = Alignment.Center
                ) {
                    // The mark is uppercased for display, so a lowercase letter mark shows as a
                    // capital.
                    Text(mark.mark.uppercase(), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
