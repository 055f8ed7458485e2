/*
 * Wraps a flow of pair lists so collectors receive every list sorted.
 */
package ru.lannerel.journalteacher

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.lannerel.journalteacher.data.PairEntity

class SortedPairsFlow(private val upstream: Flow<List<PairEntity>>) : Flow<List<PairEntity>> {
    override suspend fun collect(collector: FlowCollector<List<PairEntity>>) {
        // A new sorting wrapper is made per collection.
        upstream.collect(SortedPairsCollector(collector))
    }
}
