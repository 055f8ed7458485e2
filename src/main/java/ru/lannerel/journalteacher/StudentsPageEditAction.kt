/*
 * Action that sets the editing state to the given student, without running any close callback
 * first.
 */
package ru.lannerel.journalteacher

import androidx.compose.runtime.MutableState

import ru.lannerel.journalteacher.data.StudentRowDto

internal class StudentsPageEditAction(
    private val student: StudentRowDto,
    private val editingState: MutableState<StudentRowDto?>,
) : () -> Unit {
    override fun invoke() {
        editingState.value = student
    }
}
