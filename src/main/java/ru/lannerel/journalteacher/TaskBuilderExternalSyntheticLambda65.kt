package ru.lannerel.journalteacher

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Calls the captured content again with its saved arguments when the composer asks for it.
public class TaskBuilderExternalSyntheticLambda65 public constructor(
    public val index: Int,
    public val question: DraftQ,
    public val firstOption: Boolean,
    public val secondOption: Boolean,
    public val thirdOption: Boolean,
    public val fourthOption: Boolean,
    public val modifier: Modifier,
    public val onFirstChange: (Any?) -> Unit,
    public val onSecondChange: (Any?) -> Unit,
    public val onFirstAction: () -> Unit,
    public val onSecondAction: () -> Unit,
    public val changed: Int,
    public val defaults: Int,
) : (Composer, Int) -> Any? {
    /**
     * Each call forwards the same captured values plus the composer and the caller's flag, so the
     * content is rebuilt with unchanged inputs.
     */
    public override fun invoke(composer: Composer, force: Int): Any? {
        // Argument order must match taskBuilderContent's parameter list exactly.
        return taskBuilderContent(
            index, question, firstOption, secondOption, thirdOption, fourthOption, modifier,
            onFirstChange, onSecondChange, onFirstAction, onSecondAction, changed, defaults, composer, force
        )
    }
}
