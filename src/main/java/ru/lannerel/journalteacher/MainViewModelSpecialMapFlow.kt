package ru.lannerel.journalteacher

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.lannerel.journalteacher.data.PairEntity

class MainViewModelSpecialMapFlow(private val thisUnsafeTransform: Flow<List<PairEntity>>) : Flow<List<PairEntity>> {
    override suspend fun collect(collector: FlowCollector<List<PairEntity>>) {
        // Every upstream list reaches the collector sorted, in the caller's coroutine, without
        // buffering.
        thisUnsafeTransform.collect(MainViewModelSpecialMapCollector(collector))
    }
}
