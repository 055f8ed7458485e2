/*
 * Copies each emitted list of lesson marks into the view model's _marks state, replacing the
 * previous list.
 */
package ru.lannerel.journalteacher

import kotlinx.coroutines.flow.FlowCollector

import ru.lannerel.journalteacher.data.MarkEntity

internal class BindLessonMarksCollector(private val model: MainViewModel) : FlowCollector<List<MarkEntity>> {
    override suspend fun emit(value: List<MarkEntity>) {
        model._marks.value = value
    }
}
