/*
 * Builds a lazy-list entry whose click passes the selected pair to vm.loadTasks and then sets the
 * shared page state to "tasks". It follows the same call-then-navigate order as the check entry.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LibraryBooks
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class ModernMoreTasksItem(
    private val vm: MainViewModel,
    private val selectedPair: State<String>,
    private val page: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.ModernMoreTasksItem() {
        val icon = Icons.Outlined.LibraryBooks
        val title = "\u0421\u0431\u043E\u0440\u043D\u0438\u043A \u0437\u0430\u0434\u0430\u043D\u0438\u0439"
        val subtitle = "\u041F\u043E\u0438\u0441\u043A \u043F\u043E \u0442\u0435\u043C\u0430\u043C \u0438 \u043A\u043B\u0430\u0441\u0441\u0430\u043C \u00B7 \u0440\u0435\u0434\u0430\u043A\u0442\u043E\u0440 \u00B7 \u0432\u044B\u0434\u0430\u0447\u0430"
        // The pair is read when the entry is tapped, so loadTasks receives the selection current
        // at that moment rather than the one from composition.
        NativeMenuCard(icon, title, subtitle, onClick = {
            vm.loadTasks(selectedPair.value)
            page.value = "tasks"
        })
    }
}
