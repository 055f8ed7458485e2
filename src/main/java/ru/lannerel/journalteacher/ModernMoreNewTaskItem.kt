/*
 * Builds a lazy-list entry that does not navigate; its click only sets the caller-owned
 * newTaskChooser flag to true.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ModernMoreNewTaskItem(
    private val newTaskChooser: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.ModernMoreNewTaskItem() {
        val icon = Icons.Outlined.AutoAwesome
        val title = "\u0421\u043E\u0437\u0434\u0430\u0442\u044C \u0437\u0430\u0434\u0430\u043D\u0438\u0435"
        val subtitle = "\u041D\u0435\u0439\u0440\u043E\u0441\u0435\u0442\u044C\u044E \u043F\u043E \u0442\u0435\u043C\u0435 \u00B7 \u0432\u0440\u0443\u0447\u043D\u0443\u044E \u0432 \u043A\u043E\u043D\u0441\u0442\u0440\u0443\u043A\u0442\u043E\u0440\u0435 \u00B7 \u0438\u0437 \u0433\u043E\u0442\u043E\u0432\u043E\u0433\u043E \u0442\u0435\u043A\u0441\u0442\u0430"
        // Writing true to a flag that is already true stores the same value, so repeated taps
        // change nothing until something else resets it to false.
        NativeMenuCard(icon, title, subtitle, onClick = { newTaskChooser.value = true })
    }
}
