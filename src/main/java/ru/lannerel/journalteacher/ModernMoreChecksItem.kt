/*
 * Draws the checked-works card in a lazy list of menu entries, and a tap sets the shared page
 * state to "checks". Compose calls invoke with the item scope, the composer and change flags. Each
 * call either skips at once or keeps a click handler in a replace group and then draws the card
 * through NativeMenuCard. Trace events wrap the body only while tracing is on.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Grading
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ModernMoreChecksItem(
    private val page: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C2759@128742L19,2755@128483L278:ModernScreens.kt#1bpy2")
        // When the flags match this pattern and the composer reports skipping, the earlier output
        // stays and nothing below runs, the trace calls included.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1541327673, changed, -1, "ru.lannerel.journalteacher.ModernMoreScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ModernScreens.kt:2755)")
        }
        // Click handler is remembered and only recreated when the captured state changes.
        composer.startReplaceGroup(-1772797470)
        sourceInformation(composer, "CC(remember):ModernScreens.kt#9igjgp")
        // Compares page with the value this slot held on the last pass and stores the new one, so
        // it must run on every pass and in this order to keep the slots aligned.
        val invalid = composer.changed(page)
        val cached = composer.rememberedValue()
        @Suppress("UNCHECKED_CAST")
        val onClick =
            if (!invalid && cached !== Composer.Empty) {
                cached as () -> Unit
            } else {
                val created: () -> Unit = { page.value = "checks" }
                // Storing the lambda lets later passes hand NativeMenuCard the same instance, so
                // the card does not see a new onClick.
                composer.updateRememberedValue(created)
                created
            }
        // Must pair with the startReplaceGroup above, or the composer's group structure breaks.
        composer.endReplaceGroup()
        NativeMenuCard(
            icon = Icons.Outlined.Grading,
            title = "Проверенные работы",
            detail = "История проверок по фото · ошибки · оценки",
            onClick = onClick,
            composer = composer,
            `$changed` = 432,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
