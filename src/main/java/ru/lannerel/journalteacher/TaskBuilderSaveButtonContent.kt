/*
 * Draws the inside of a save button. While busy is true it shows a small white spinner. Otherwise
 * it shows a save icon, a gap and a label.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class TaskBuilderSaveButtonContent(
    private val problems: Int,
    private val busy: State<Boolean>,
    private val showErrors: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        // busy and showErrors are read through State, so the content redraws when either changes.
        // problems is fixed for each instance.
        if (busy.value) CircularProgressIndicator(
            Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White
        ) else {
            Icon(Icons.Outlined.Save, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            // The label changes to the save-without-incomplete wording only when errors are shown
            // and problems is above zero. For example, showErrors true with problems 0 keeps the
            // usual label.
            Text(
                if (showErrors.value && problems > 0)
                    "Сохранить без неполных" else "Сохранить задание"
            )
        }
    }
}
