/*
 * Builds a lazy-list entry that, on click, calls vm.refreshMaterials and then sets the shared page
 * state to "materials".
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ModernMoreMaterialsItem(
    private val vm: MainViewModel,
    private val page: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.ModernMoreMaterialsItem() {
        val icon = Icons.Outlined.FolderOpen
        val title = "\u0423\u0447\u0435\u0431\u043D\u044B\u0435 \u043C\u0430\u0442\u0435\u0440\u0438\u0430\u043B\u044B"
        val subtitle = "\u0422\u0435\u043A\u0441\u0442\u044B \u0438 \u043C\u0430\u0442\u0435\u0440\u0438\u0430\u043B\u044B \u043A \u0443\u0440\u043E\u043A\u0430\u043C"
        // refreshMaterials runs before the page changes and takes no argument, so this entry does
        // not depend on any selection.
        NativeMenuCard(icon, title, subtitle, onClick = {
            vm.refreshMaterials()
            page.value = "materials"
        })
    }
}
