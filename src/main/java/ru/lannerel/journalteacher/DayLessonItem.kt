/*
 * Renders one lesson row of a day list by deriving a display number, an attachment count and a
 * done flag from shared Compose state and passing them to DayLessonCard. The card's open callback
 * stores this lesson as the opened one, and remember(l) keeps the same lambda across
 * recompositions until the lesson changes.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.lannerel.journalteacher.data.DiaryExtraResponse
import ru.lannerel.journalteacher.data.DiaryLessonDto

class DayLessonItem(
    private val l: DiaryLessonDto,
    private val index: Int,
    private val extra: MutableState<DiaryExtraResponse?>,
    private val done: MutableState<Set<String>>,
    private val openLesson: MutableState<DiaryLessonDto?>,
) {
        @Composable
        operator fun invoke(item: LazyItemScope) {
                // A missing or non-positive num falls back to the 1-based position, so index 2
                // shows as 3.
                val number = l.num?.takeIf { it > 0 } ?: index + 1
                val k = l.lesson_id.toString()
                // Attachments and done marks are both looked up by the lesson id as a string, and
                // a missing extra response counts as zero files.
                val att = extra.value?.files?.get(k)?.size ?: 0
                val isDone = k in done.value
                DayLessonCard(
                        number = number,
                        lesson = l,
                        attachments = att,
                        isDone = isDone,
                        onOpen = remember(l) { { openLesson.value = l } },
                )
        }
}
