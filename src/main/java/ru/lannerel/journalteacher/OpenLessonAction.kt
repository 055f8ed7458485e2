/*
 * No-argument callback that forwards its captured lesson to the given open handler on each call.
 */
package ru.lannerel.journalteacher

import ru.lannerel.journalteacher.data.ScheduleLessonDto

internal class OpenLessonAction(
    private val onOpenLesson: (ScheduleLessonDto) -> Unit,
    private val lesson: ScheduleLessonDto,
) : Function0<Unit> {
    override fun invoke() {
        onOpenLesson(lesson)
    }

}
