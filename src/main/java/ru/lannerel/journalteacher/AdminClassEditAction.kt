/*
 * A callable object that, when invoked, marks its class as the one being edited through
 * setEditedClass.
 */
package ru.lannerel.journalteacher

import androidx.compose.runtime.MutableState
import ru.lannerel.journalteacher.data.AdminClassDto

class AdminClassEditAction(
    private val dto: AdminClassDto,
    private val editState: MutableState<AdminClassDto?>
) : () -> Unit {
    override fun invoke() {
        setEditedClass(editState, dto)
    }
}
