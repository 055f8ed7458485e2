/*
 * Action that first runs the close callback, then sets the editing state to the given student;
 * otherwise the same as the edit action.
 */
package ru.lannerel.journalteacher

import androidx.compose.runtime.MutableState

import ru.lannerel.journalteacher.data.StudentRowDto

internal class StudentsPageEditAfterCloseAction(
    private val close: () -> Unit,
    private val student: StudentRowDto,
    private val editingState: MutableState<StudentRowDto?>,
) : () -> Unit {
    override fun invoke() {
        close()
        editingState.value = student
    }
}
