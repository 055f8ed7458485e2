/*
 * Publishes which students have pending mark operations, as a set of ids in _pendingStudents.
 */
package ru.lannerel.journalteacher

import kotlinx.coroutines.flow.FlowCollector

import ru.lannerel.journalteacher.data.PendingMarkOp

internal class BindLessonPendingCollector(private val model: MainViewModel) : FlowCollector<List<PendingMarkOp>> {
    override suspend fun emit(value: List<PendingMarkOp>) {
        // Several operations for one student collapse to one id.
        model._pendingStudents.value = value.map { it.studentId }.toSet()
    }
}
