/*
 * Same pattern as the parent action, but the password target pairs the student's own user id with
 * a label addressed to the student.
 */
package ru.lannerel.journalteacher

import androidx.compose.runtime.MutableState

import ru.lannerel.journalteacher.data.StudentRowDto

internal class StudentsPagePasswordForStudentAction(
    private val close: () -> Unit,
    private val student: StudentRowDto,
    private val passwordForState: MutableState<Pair<Long, String>?>,
) : () -> Unit {
    override fun invoke() {
        close()
        passwordForState.value = student.student_user_id to "ученику ${student.name ?: ""}"
    }
}
