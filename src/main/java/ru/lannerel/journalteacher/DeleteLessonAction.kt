/*
 * No-argument callback bound to one lesson: each call passes that lesson's id, pair and date to
 * the view model's delete.
 */
package ru.lannerel.journalteacher

import ru.lannerel.journalteacher.data.ScheduleLessonDto

internal class DeleteLessonAction(
    private val vm: MainViewModel,
    private val lesson: ScheduleLessonDto
) : Function0<Unit> {
    override fun invoke() {
        vm.deleteLesson(lesson.id, lesson.pair, lesson.date)
    }
}
