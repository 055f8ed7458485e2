package ru.lannerel.journalteacher

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * Example: first = 3 scrolls to 4, or to 5 when source is non-blank.
 */
internal suspend fun taskBuilderScrollToItem(listState: LazyListState, first: Int, draft: MutableState<TaskDraft>) {
    // one more item is skipped when the draft has a source
    val idx = first + (if (draft.value.source.isBlank()) 1 else 2)
    listState.animateScrollToItem(idx)
}
