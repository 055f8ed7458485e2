/*
 * Draws the help card in the same menu list, and a tap sets the shared page state to "help". The
 * flow matches the other menu items: an early skip check, optional tracing, a click handler kept
 * in a replace group keyed on page, then one NativeMenuCard call with fixed icon, title and detail
 * text.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ModernMoreHelpItem(
    private val page: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C2801@130930L17,2797@130691L256:ModernScreens.kt#1bpy2")
        // Returns before any work when the flags match and the composer is skipping; the trace
        // start below is also skipped, so no unmatched traceEventEnd can run.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-243324986, changed, -1, "ru.lannerel.journalteacher.ModernMoreScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ModernScreens.kt:2797)")
        }
        // Click handler is remembered and only recreated when the captured state changes.
        composer.startReplaceGroup(-1772727456)
        sourceInformation(composer, "CC(remember):ModernScreens.kt#9igjgp")
        val invalid = composer.changed(page)
        // On the first composition there is no stored value and this returns Composer.Empty, which
        // forces the else branch.
        val cached = composer.rememberedValue()
        @Suppress("UNCHECKED_CAST")
        val onClick =
            if (!invalid && cached !== Composer.Empty) {
                cached as () -> Unit
            } else {
                // Captures the page holder itself, so the write lands in state shared with
                // whatever reads page to pick the screen.
                val created: () -> Unit = { page.value = "help" }
                composer.updateRememberedValue(created)
                created
            }
        composer.endReplaceGroup()
        NativeMenuCard(
            icon = Icons.Outlined.HelpOutline,
            title = "Помощь",
            detail = "Оценки, пропуски, офлайн-режим и синхронизация",
            onClick = onClick,
            composer = composer,
            `$changed` = 432,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
