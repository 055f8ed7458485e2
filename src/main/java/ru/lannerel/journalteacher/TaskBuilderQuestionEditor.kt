/*
 * Stores a full set of question-editor arguments as fields, so the object itself can serve as a
 * (Composer, Int) -> Any? function. Only the composer and the int come from the caller. Everything
 * else is fixed at construction, including the changed and defaults ints, which are passed through
 * unchanged.
 */
package ru.lannerel.journalteacher

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Calls the captured content again with its saved arguments when the composer asks for it.
public class TaskBuilderQuestionEditor public constructor(
    public val index: Int,
    public val question: DraftQ,
    public val editable: Boolean,
    public val showProblem: Boolean,
    public val canMoveUp: Boolean,
    public val canMoveDown: Boolean,
    public val modifier: Modifier,
    public val onChange: (Any?) -> Unit,
    public val onMove: (Any?) -> Unit,
    public val onDelete: () -> Unit,
    public val onDuplicate: () -> Unit,
    public val changed: Int,
    public val defaults: Int,
) : (Composer, Int) -> Any? {
    /**
     * Passes every stored field to taskBuilderContent in constructor order, then the caller's
     * composer and force, and returns that call's result as it is.
     */
    public override fun invoke(composer: Composer, force: Int): Any? {
        return taskBuilderContent(
            index, question, editable, showProblem, canMoveUp, canMoveDown, modifier,
            onChange, onMove, onDelete, onDuplicate, changed, defaults, composer, force
        )
    }
}
