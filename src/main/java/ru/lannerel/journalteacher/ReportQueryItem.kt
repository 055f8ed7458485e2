/*
 * A student search field in a list item, writing every edit back into the query state.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.ReportQueryItem(query: MutableState<String>) {
    SearchField(query.value, { query.value = it }, "Найти ученика")
}
