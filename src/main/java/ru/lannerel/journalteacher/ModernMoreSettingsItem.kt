/*
 * Draws the settings card, whose text depends on the role and on the constructor flag
 * canSystemTools. A tap asks the view model to refresh the profile, then sets the shared page
 * state to "settings". The click handler is kept across passes and is rebuilt only when the view
 * model instance or the page holder changes. The skip check and optional tracing follow the same
 * pattern as the other menu items.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * canSystemTools is a plain Boolean fixed when the item is built, unlike role, which is read from
 * state on each pass.
 */
internal class ModernMoreSettingsItem(
    private val canSystemTools: Boolean,
    private val vm: MainViewModel,
    private val page: MutableState<String>,
    private val role: State<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C2791@130496L121,2787@130120L497:ModernScreens.kt#1bpy2")
        // When the flags match and the composer is skipping, the body returns before reading role,
        // so the text is not recomputed on that pass.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1589079193, changed, -1, "ru.lannerel.journalteacher.ModernMoreScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ModernScreens.kt:2787)")
        }
        // Click handler is remembered and only recreated when the view model or page state changes.
        composer.startReplaceGroup(-1772741240)
        sourceInformation(composer, "CC(remember):ModernScreens.kt#9igjgp")
        // Both checks always run because `or` does not short-circuit, which keeps the two slots in
        // step across passes.
        val invalid = composer.changedInstance(vm) or composer.changed(page)
        val cached = composer.rememberedValue()
        @Suppress("UNCHECKED_CAST")
        val onClick =
            if (!invalid && cached !== Composer.Empty) {
                cached as () -> Unit
            } else {
                // The profile refresh is requested before the page switch, and both run only on
                // tap, not during composition.
                val created: () -> Unit = {
                    vm.refreshProfile()
                    page.value = "settings"
                }
                composer.updateRememberedValue(created)
                created
            }
        composer.endReplaceGroup()
        NativeMenuCard(
            icon = Icons.Outlined.Settings,
            title = if (role.value == "admin") "Личные настройки администратора" else "Настройки и защита",
            detail =
                if (role.value == "admin" && !canSystemTools) {
                    "PIN · отпечаток · аккаунты"
                } else {
                    "PIN · отпечаток · пароль · синхронизация"
                },
            onClick = onClick,
            composer = composer,
            `$changed` = 0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
