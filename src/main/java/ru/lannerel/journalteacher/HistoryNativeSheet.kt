/*
 * Shows the change history of marks for one journal, with a selector at the top to switch
 * journals. The caller supplies the history rows, the journals and the selected key, and receives
 * the user's pick through onSelectPair. Loading the history for the new journal is left to the
 * caller.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lannerel.journalteacher.data.HistoryRowDto
import ru.lannerel.journalteacher.data.PairEntity

/** Page "history": who changed which mark and when, for the chosen class and subject. The host handles back. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun HistoryNativeSheet(
    history: List<HistoryRowDto>,
    pairs: List<PairEntity>,
    selectedPair: String,
    onSelectPair: (String) -> Unit,
    withBackHandler: Boolean,
) {
    // Each option pairs a journal key with its label. The selector shows the label whose key
    // matches selectedPair, or "не выбран" when none does.
    val options = pairs.map { it.key to "${it.className} · ${it.subjectName}" }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            SimpleSelector("Журнал", options.firstOrNull { it.first == selectedPair }?.second ?: "не выбран", options, onSelectPair)
        }
        if (history.isEmpty()) item { EmptyState(Icons.Outlined.History, "Изменений пока нет", "Здесь появится, кто и когда менял отметки") }
        // Rows are keyed by id; the detail line appears only when it is not blank.
        items(history, key = { it.id }) { r ->
            SectionCard(Modifier.fillMaxWidth()) {
                Text(r.action, color = ink, fontWeight = FontWeight.SemiBold)
                if (r.detail.isNotBlank()) Text(r.detail, color = ink2, fontSize = 13.sp)
                Text("${r.ts} · ${r.who}", color = ink3, fontSize = 11.sp)
            }
        }
    }
}
