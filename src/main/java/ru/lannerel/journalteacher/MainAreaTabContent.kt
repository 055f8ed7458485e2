package ru.lannerel.journalteacher

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableSharedFlow

// Content of the tab switcher; each tab keeps its own saveable state keyed by the tab name.
@Composable
internal fun AnimatedContentScope.MainAreaTabContent(
    target: AppTab,
    tabStates: SaveableStateHolder,
    reselects: Map<String, MutableSharedFlow<Unit>>,
    vm: MainViewModel,
    tabNameState: MutableState<String>
) {
    // The screen drawn follows tabNameState, while the saved-state key below comes from target.
    var tabName by tabNameState
    tabStates.SaveableStateProvider(target.name) {
        // A name matching no branch draws nothing.
        when (tabName) {
            "journal" -> {
                // Remembered so JournalScreen gets the same callback instances across
                // recompositions.
                val onOpenSettings = remember { { vm.selectTab(AppTab.SETTINGS) } }
                val onExit = remember(vm) { { vm.logout() } }
                // reselects[tabName] is null when the map holds no flow for this tab.
                JournalScreen(
                    vm = vm,
                    scrollToTodaySignal = reselects[tabName],
                    autoOpenCheckInSheet = !vm.hasTodayCheckIn(),
                    onOpenSettings = onOpenSettings,
                    onExit = onExit
                )
            }

            "analytics" -> AnalyticsScreen(vm = vm)
            "checkin" -> CheckInScreen(vm = vm)
            "plan" -> PlanScreen(
                vm = vm,
                scrollToTodaySignal = reselects[tabName]
            )

            "settings" -> SettingsScreen(vm = vm)
        }
    }
}
