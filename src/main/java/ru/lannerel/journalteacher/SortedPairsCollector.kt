/*
 * Sorts each emitted list of pairs before passing it to the wrapped collector.
 */
package ru.lannerel.journalteacher

import kotlinx.coroutines.flow.FlowCollector

import ru.lannerel.journalteacher.data.PairEntity

class SortedPairsCollector(private val downstream: FlowCollector<List<PairEntity>>) : FlowCollector<List<PairEntity>> {
    override suspend fun emit(value: List<PairEntity>) {
        // Keys apply in order: class number, then class name, then subject on ties.
        val sorted = value.sortedWith(
            compareBy(
                PairClassNumberKey,
                PairClassNameKey,
                PairSubjectNameKey,
            ),
        )
        downstream.emit(sorted)
    }
}
