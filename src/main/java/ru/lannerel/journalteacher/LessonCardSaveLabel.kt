/*
 * Draws the inside of a save button as a check icon, a 6 dp gap and a label that says whether
 * changes still need saving.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.LessonCardSaveLabel(dirty: Boolean) {
    // contentDescription is null because the text beside it already carries the meaning.
    Icon(
        Icons.Outlined.Check,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    // The label follows the caller's dirty flag, so it reads "Сохранено" once nothing differs.
    Text(if (dirty) "Сохранить" else "Сохранено")
}
