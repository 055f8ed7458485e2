/*
 * Shows a small white spinner while the shared busy flag is set and a white sync icon otherwise,
 * so one slot serves as both the refresh button face and its progress indicator.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LessonCardBusyIcon(busy: MutableState<Boolean>) {
    // Reading busy.value here makes this composable recompose when the flag flips, so no extra
    // wiring is needed to swap the two.
    if (busy.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        Icon(Icons.Outlined.Sync, contentDescription = "Обновить", tint = Color.White)
    }
}
