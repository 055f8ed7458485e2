/*
 * Zero-argument action: it runs the close callback first, then sets the deleting state to the
 * given student.
 */
package ru.lannerel.journalteacher

import androidx.compose.runtime.MutableState

import ru.lannerel.journalteacher.data.StudentRowDto

internal class StudentsPageDeleteAction(
    private val close: () -> Unit,
    private val student: StudentRowDto,
    private val deletingState: MutableState<StudentRowDto?>,
) : () -> Unit {
    override fun invoke() {
        close()
        deletingState.value = student
    }
}
