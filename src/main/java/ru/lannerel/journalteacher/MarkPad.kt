package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

private val padMarks = listOf("5", "4", "3", "2", "1", "н")

/** Puts a mark in one cell: replaces it, or adds it after "/" (up to three); "Очистить" empties it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MarkPad(title: String, current: String, onDismiss: () -> Unit, onPut: (String, Boolean) -> Unit) {
    val append = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                if (current.isNotBlank()) {
                    Text("Сейчас: $current", color = ink2)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(append.value, { append.value = it })
                        Text("Добавить через «/»", color = ink2)
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    padMarks.forEach { m ->
                        FilledTonalButton({ onDismiss(); onPut(m, append.value) }) { Text(m) }
                    }
                }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text("Закрыть") } },
        dismissButton = { if (current.isNotBlank()) TextButton({ onDismiss(); onPut("", false) }) { Text("Очистить") } },
    )
}

/** "Mark all empty": one mark for every learner without a mark for the lesson. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MarkAllDialog(onDismiss: () -> Unit, onMark: (String) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Поставить всем без отметки") },
        text = {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                padMarks.forEach { m -> FilledTonalButton({ onDismiss(); onMark(m) }) { Text(m) } }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text("Отмена") } },
    )
}
