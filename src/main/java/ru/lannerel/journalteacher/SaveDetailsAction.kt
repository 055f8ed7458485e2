/*
 * Two-string callback bound to one lesson: each call sends that lesson's id with the given topic
 * and homework to the view model.
 */
package ru.lannerel.journalteacher

import ru.lannerel.journalteacher.data.ScheduleLessonDto

internal class SaveDetailsAction(
    private val vm: MainViewModel,
    private val lesson: ScheduleLessonDto
) : Function2<String, String, Unit> {
    override fun invoke(
        topic: String,
        homework: String
    ) {
        vm.saveLessonDetails(lesson.id, topic, homework)
    }

}
