/*
 * Shows the history sheet for the current history rows, pairs and selected pair.
 */
package ru.lannerel.journalteacher

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.lannerel.journalteacher.data.HistoryRowDto
import ru.lannerel.journalteacher.data.PairEntity

internal class ModernMoreHistorySheet(
    private val vm: MainViewModel,
    private val history: State<List<HistoryRowDto>>,
    private val pairs: State<List<PairEntity>>,
    private val selectedPair: State<String>,
) {
    @Composable
    operator fun invoke() {
        HistoryNativeSheet(
            history.value,
            pairs.value,
            selectedPair.value,
            remember(vm) {
                { value: String ->
                    vm.selectPair(value)
                    // Choosing a pair first records the selection, then reloads history for that
                    // same value.
                    vm.refreshHistory(value)
                }
            },
            withBackHandler = false,
        )
    }
}
