/*
 * Renders the inner content of a button in a row: a small icon, an 8 dp gap, and a label that
 * switches between an in-progress message and a prompt quoting the current question count.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.AiTaskButtonContent(
    busy: State<Boolean>,
    count: MutableIntState,
) {
    Icon(
        Icons.Outlined.AutoAwesome,
        contentDescription = null,
        modifier = Modifier.size(19.dp)
    )
    Spacer(modifier = Modifier.width(8.dp))
    // Reading busy.value and count.intValue here makes the label recompose whenever either state
    // changes.
    Text(
        if (busy.value) "Составляем…" else "Сгенерировать " + count.intValue + " вопросов"
    )
}
