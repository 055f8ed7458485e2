/*
 * Content for the sync button: a small white spinner while the schedule is busy, and a white sync
 * icon otherwise.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun SyncButtonContent(scheduleBusy: State<Boolean>) {
    // The state is read here, so the content recomposes whenever the busy flag changes and swaps
    // between the spinner and the icon.
    if (scheduleBusy.value) {
        CircularProgressIndicator(
            Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Icon(Icons.Outlined.Sync, "Обновить", tint = Color.White)
    }
}
