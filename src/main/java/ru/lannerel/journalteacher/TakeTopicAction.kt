/*
 * No-argument callback that hands its whole captured lesson to the view model's suggested-topic
 * method.
 */
package ru.lannerel.journalteacher

import ru.lannerel.journalteacher.data.ScheduleLessonDto

internal class TakeTopicAction(
    private val vm: MainViewModel,
    private val lesson: ScheduleLessonDto
) : Function0<Unit> {
    override fun invoke() {
        vm.takeSuggestedTopic(lesson)
    }

}
