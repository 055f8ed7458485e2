/*
 * Wraps one question update as a no-argument callback that passes DraftQUpdate(draftQ), the view
 * model and the draft state to taskBuilderPageUpdate.
 */
package ru.lannerel.journalteacher

import androidx.compose.runtime.MutableState

internal class TaskBuilderUpdateAction(
    private val draftQ: DraftQ,
    private val vm: MainViewModel,
    private val draftState: MutableState<TaskDraft>
) : () -> Unit {
    override fun invoke() {
        taskBuilderPageUpdate(vm, draftState, DraftQUpdate(draftQ))
    }
}
