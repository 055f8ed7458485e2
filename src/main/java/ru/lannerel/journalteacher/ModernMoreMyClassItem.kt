/*
 * Draws the class-management card. Its title and detail switch on whether the role state equals
 * "admin", and a tap asks the view model to refresh class data before setting page to "myclass".
 * The handler is kept in a replace group keyed on the view model and page holder only, while the
 * role is read directly during composition. Tracing wraps the body when enabled.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ModernMoreMyClassItem(
    private val vm: MainViewModel,
    private val page: MutableState<String>,
    private val role: State<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C2768@129355L132,2764@128982L505:ModernScreens.kt#1bpy2")
        // Skips the whole body when the flags match and the composer is skipping.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-195573466, changed, -1, "ru.lannerel.journalteacher.ModernMoreScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ModernScreens.kt:2764)")
        }
        // Click handler is remembered and only recreated when the view model or page state changes.
        composer.startReplaceGroup(-1772777741)
        sourceInformation(composer, "CC(remember):ModernScreens.kt#9igjgp")
        // role is not a key because the lambda never reads it; only the card text uses it.
        val invalid = composer.changedInstance(vm) or composer.changed(page)
        val cached = composer.rememberedValue()
        @Suppress("UNCHECKED_CAST")
        val onClick =
            if (!invalid && cached !== Composer.Empty) {
                cached as () -> Unit
            } else {
                // The refresh call comes first, so the view model is asked for fresh class data
                // before page changes.
                val created: () -> Unit = {
                    vm.refreshMyClass()
                    page.value = "myclass"
                }
                composer.updateRememberedValue(created)
                created
            }
        composer.endReplaceGroup()
        NativeMenuCard(
            icon = Icons.Outlined.Groups,
            title = if (role.value == "admin") "Классы и успеваемость" else "Классное руководство",
            detail = if (role.value == "admin") "Все классы · средние баллы · пропуски" else "Список класса, средние баллы и пропуски",
            onClick = onClick,
            composer = composer,
            `$changed` = 0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
