/*
 * Renders the unsaved task draft as a list card with two actions. Opening it sets the shared page
 * value to "builder", and closing it asks the view model to close the draft.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class ModernMoreDraftItem(
    private val page: MutableState<String>,
    private val vm: MainViewModel,
    private val draftState: State<TaskDraft?>,
) {
    // Content of the list item that shows the unsaved task draft
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Precondition: only compose this item while a draft exists, or the non-null assertion
        // throws.
        val draft = draftState.value!!
        UnsavedDraftCard(
            draft,
            remember(page) {
                {
                    page.value = "builder"
                }
            },
            remember(vm) {
                {
                    vm.closeDraft()
                }
            },
        )
    }
}
