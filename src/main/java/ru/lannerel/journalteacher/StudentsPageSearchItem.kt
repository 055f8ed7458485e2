/*
 * Lazy-list item that renders a search field bound to the shared query state, so typing writes
 * straight into that state.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class StudentsPageSearchItem(
    private val queryState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) { StudentsPageSearchItemBody(scope) }

    @Composable
    private fun StudentsPageSearchItemBody(scope: LazyItemScope) {
        val query = queryState.value
        // Remembering the setter keyed on queryState keeps one lambda instance across
        // recompositions until the state object itself is replaced.
        val onQueryChange = remember(queryState) {
            { text: String -> queryState.value = text }
        }
        SearchField(query, onQueryChange, "Поиск ученика или логина")
    }
}
