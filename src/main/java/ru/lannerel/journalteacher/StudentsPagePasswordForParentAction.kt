/*
 * Runs the close callback, then sets the password target to the parent user id paired with a label
 * for that student's parent.
 */
package ru.lannerel.journalteacher

import androidx.compose.runtime.MutableState

import ru.lannerel.journalteacher.data.StudentRowDto

internal class StudentsPagePasswordForParentAction(
    private val close: () -> Unit,
    private val student: StudentRowDto,
    private val passwordForState: MutableState<Pair<Long, String>?>,
) : () -> Unit {
    override fun invoke() {
        close()
        // A null name becomes empty text inside the label.
        passwordForState.value = student.parent_user_id to "родителю ученика ${student.name ?: ""}"
    }
}
