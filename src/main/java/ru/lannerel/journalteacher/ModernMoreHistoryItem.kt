/*
 * Draws the grade-history card, and a tap does two things in order: it asks the view model to
 * refresh history for the currently selected pair, then sets the shared page state to "history".
 * The click handler is kept across passes and is rebuilt only when the view model instance or
 * either state holder changes. The card text is fixed, so nothing else here depends on state.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ModernMoreHistoryItem(
    private val vm: MainViewModel,
    private val selectedPair: State<String>,
    private val page: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C2780@129876L144,2776@129638L382:ModernScreens.kt#1bpy2")
        // Skips the whole body when the flags match and the composer reports skipping, so neither
        // the handler nor the card is touched.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1150180741, changed, -1, "ru.lannerel.journalteacher.ModernMoreScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ModernScreens.kt:2776)")
        }
        // Click handler is remembered and only recreated when any captured value changes.
        composer.startReplaceGroup(-1772761057)
        sourceInformation(composer, "CC(remember):ModernScreens.kt#9igjgp")
        // The non-short-circuit `or` makes all three checks run on every pass, so each one updates
        // its own slot; with `||`, a true result would skip the later calls and shift the slots.
        val invalid =
            composer.changedInstance(vm) or composer.changed(selectedPair) or
                composer.changed(page)
        val cached = composer.rememberedValue()
        @Suppress("UNCHECKED_CAST")
        val onClick =
            if (!invalid && cached !== Composer.Empty) {
                cached as () -> Unit
            } else {
                // selectedPair.value is read at tap time, not at composition, so history
                // loads for the pair selected when tapped, even if this handler was cached
                // earlier.
                val created: () -> Unit = {
                    vm.refreshHistory(selectedPair.value)
                    page.value = "history"
                }
                composer.updateRememberedValue(created)
                created
            }
        composer.endReplaceGroup()
        // NativeMenuCard receives the same onClick instance until a key above changes.
        NativeMenuCard(
            icon = Icons.Outlined.History,
            title = "История оценок",
            detail = "Кто и когда менял отметки",
            onClick = onClick,
            composer = composer,
            `$changed` = 432,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
