/*
 * Draws the inside of the offline-cache button from a shared busy flag. While busy, it shows a
 * small white spinner with a loading label. Otherwise it shows a cloud-download icon with a label
 * offering to refresh data for offline work.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class OfflineCacheButtonContent(private val offlineCacheBusy: State<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading the state's value here subscribes this composable to it, so the content swaps on
        // its own whenever the flag changes.
        if (offlineCacheBusy.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(17.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(7.dp))
            Text("Загружаем офлайн-базу…")
        } else {
            // The icon gets a null content description; the label next to it names the action.
            Icon(Icons.Outlined.CloudDownload, null, Modifier.size(18.dp))
            Spacer(Modifier.width(7.dp))
            Text("Обновить данные для работы без сети")
        }
    }
}
