/*
 * Copies each emitted mark list into the view model's _pairMarks state, replacing the previous
 * list.
 */
package ru.lannerel.journalteacher

import kotlinx.coroutines.flow.FlowCollector

import ru.lannerel.journalteacher.data.MarkEntity

internal class BindPairMarksCollector(private val model: MainViewModel) : FlowCollector<List<MarkEntity>> {
    override suspend fun emit(value: List<MarkEntity>) {
        model._pairMarks.value = value
    }
}
