/*
 * Stores each emitted lesson list, keeps or replaces the selected lesson, and then rebinds the
 * lesson.
 */
package ru.lannerel.journalteacher

import kotlinx.coroutines.flow.FlowCollector

import ru.lannerel.journalteacher.data.LessonEntity

internal class BindPairLessonsCollector(private val model: MainViewModel) : FlowCollector<List<LessonEntity>> {
    override suspend fun emit(value: List<LessonEntity>) {
        model._lessons.value = value
        // Keep the current selection only if it is still among the loaded lessons
        val selected = model.selectedLesson.value.takeIf { value.any { lesson -> lesson.id == it } } ?: model.preferredLessonId(value)
        // Prefs are written only when the selection actually changes.
        if (selected != model.selectedLesson.value) {
            model.selectedLesson.value = selected
            model.repo.prefs.selectedLesson = selected
        }
        // Runs after the selection update, so bindLesson reads the new value.
        model.bindLesson()
    }
}
