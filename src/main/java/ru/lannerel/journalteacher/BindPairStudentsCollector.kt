/*
 * Copies each emitted student list into the view model's _students state, replacing the previous
 * list.
 */
package ru.lannerel.journalteacher

import kotlinx.coroutines.flow.FlowCollector

import ru.lannerel.journalteacher.data.StudentEntity

internal class BindPairStudentsCollector(private val model: MainViewModel) : FlowCollector<List<StudentEntity>> {
    override suspend fun emit(value: List<StudentEntity>) {
        model._students.value = value
    }
}
