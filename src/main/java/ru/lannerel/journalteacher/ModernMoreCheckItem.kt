/*
 * Supplies a lazy-list entry whose click hands the selected pair to vm.prepareCheck and then sets
 * the shared page state to "check"; both state holders belong to the caller and are only held
 * here.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class ModernMoreCheckItem(
    private val vm: MainViewModel,
    private val selectedPair: State<String>,
    private val page: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.ModernMoreCheckItem() {
        val icon = Icons.Outlined.PhotoCamera
        val title = "\u041F\u0440\u043E\u0432\u0435\u0440\u0438\u0442\u044C \u0440\u0430\u0431\u043E\u0442\u0443 \u043F\u043E \u0444\u043E\u0442\u043E"
        val subtitle = "\u041A\u0430\u043C\u0435\u0440\u0430 \u0438\u043B\u0438 \u0433\u0430\u043B\u0435\u0440\u0435\u044F \u00B7 \u043E\u0448\u0438\u0431\u043A\u0438 \u00B7 \u043E\u0446\u0435\u043D\u043A\u0430 \u00B7 \u043A\u043E\u043C\u043C\u0435\u043D\u0442\u0430\u0440\u0438\u0439"
        // selectedPair.value is read inside the lambda, so prepareCheck gets the pair that is
        // current when the entry is tapped, not the one from composition.
        NativeMenuCard(icon, title, subtitle, onClick = {
            vm.prepareCheck(selectedPair.value)
            page.value = "check"
        })
    }
}
