/*
 * No-argument callback that selects one lesson's card by writing that lesson's id into shared long
 * state on each call.
 */
package ru.lannerel.journalteacher

import androidx.compose.runtime.MutableLongState
import ru.lannerel.journalteacher.data.ScheduleLessonDto

internal class OpenCardAction(
    private val lesson: ScheduleLessonDto,
    private val openCard: MutableLongState
) : Function0<Unit> {
    override fun invoke() {
        openCard.longValue = lesson.id
    }
}
