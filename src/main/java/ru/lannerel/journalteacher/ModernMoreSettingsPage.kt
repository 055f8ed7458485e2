/*
 * Feeds the security settings page with the profile, online flag and pending count read on each
 * composition.
 */
package ru.lannerel.journalteacher

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.lannerel.journalteacher.data.ProfileDto

internal class ModernMoreSettingsPage(
    private val vm: MainViewModel,
    private val page: MutableState<String>,
    private val profile: State<ProfileDto?>,
    private val online: State<Boolean>,
    private val pending: State<Int>,
) {
    @Composable
    operator fun invoke() {
        SecuritySettingsPage(
            vm,
            profile.value,
            online.value,
            pending.value,
            remember(page) {
                {
                    // Leaving settings only switches the shared page value back to "menu".
                    page.value = "menu"
                }
            },
            withBackHandler = false,
        )
    }
}
