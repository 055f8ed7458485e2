/*
 * Adapts an attention entry to AttentionCard by turning the card's two callbacks into writes to
 * shared screen state.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import ru.lannerel.journalteacher.data.DayResponse

@Composable
internal fun LazyItemScope.AttentionItem(
    attention: DayResponse,
    openCardViewer: MutableLongState,
    sub: MutableState<String>,
) {
    // The first callback stores the received id for the card viewer, and the second sets the
    // sub-screen key to "ktp".
    AttentionCard(
        attention,
        { openCardViewer.longValue = it },
        { sub.value = "ktp" }
    )
}
