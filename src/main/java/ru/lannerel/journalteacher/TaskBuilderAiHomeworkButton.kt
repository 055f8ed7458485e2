/*
 * Renders the inner content of a row-scoped button in one of two states chosen by busy. When busy,
 * it shows a small white spinner and a text that appends the job's elapsed seconds. Otherwise it
 * shows an outlined icon and a fixed label. Both inputs are Compose State values, so the content
 * is redrawn when either changes.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ru.lannerel.journalteacher.data.AiJobDto

// Button content: a progress indicator with elapsed seconds while busy, otherwise an icon with a label.
@Composable
internal fun RowScope.TaskBuilderAiHomeworkButton(busy: State<Boolean>, job: State<AiJobDto?>) {
    // Reading busy.value during composition subscribes this content to it, so flipping the flag
    // swaps the branches.
    if (busy.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(8.dp))
        // When job is still null the counter falls back to 0; a job with seconds = 12 gives the
        // prefix, then 12, then the suffix.
        Text("\u0421\u043e\u0441\u0442\u0430\u0432\u043b\u044f\u0435\u043c\u2026 " + (job.value?.seconds ?: 0) + " \u0441")
    } else {
        Icon(Icons.Outlined.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("\u0421\u043e\u0441\u0442\u0430\u0432\u0438\u0442\u044c")
    }
}
