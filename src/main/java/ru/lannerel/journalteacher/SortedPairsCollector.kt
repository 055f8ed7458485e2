package ru.lannerel.journalteacher

import kotlin.comparisons.compareBy

import kotlinx.coroutines.flow.FlowCollector

import ru.lannerel.journalteacher.data.PairEntity

class SortedPairsCollector<T>(private val downstream: FlowCollector<List<PairEntity>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Order is class number, class name, subject, so "9A" precedes "10A" and unnumbered
        // classes come last.
        val sorted = (value as List<PairEntity>).sortedWith(
            compareBy(
                PairClassNumberKey,
                PairClassNameKey,
                PairSubjectNameKey,
            ),
        )
        downstream.emit(sorted)
    }
}
