/*
 * UI tests of the PIN lock. They cover setting a PIN after login, relocking after the app is sent
 * to the background, counting wrong attempts up to a lockout, and skipping setup. PINs are typed
 * by clicking number-pad keys by their text, and the lock flags are read from vm.
 */
package ru.lannerel.journalteacher

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppLockTest : UiTest() {
    private fun enterPin(pin: String) {
        // Each digit key is scrolled into view and clicked. The first "OK" node is taken because
        // more than one node can carry that text.
        pin.forEach { ui.onNodeWithText("$it").performScrollTo().performClick() }
        ui.onAllNodesWithText("OK")[0].performScrollTo().performClick()
    }

    @Test fun pinSetInTheSetupUnlocksAfterTheAppWasAway() {
        logIn("teacher", "teacher123")
        waitFor("Защитить журнал")
        enterPin("1234")
        waitFor("Повторите PIN")
        enterPin("1234")
        ui.waitUntil(15_000) { vm.lockEnabled.value && !vm.securitySetupPending.value }

        // CREATED sends the activity to the background. The main looper's clock then moves 11
        // seconds before the activity resumes, and the lock screen is expected.
        ui.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        ui.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("Журнал заблокирован")
        enterPin("1234")
        ui.waitUntil(15_000) { !vm.appLocked.value }
    }

    @Test fun wrongPinShowsAttemptsLeftThenALockout() {
        logIn("teacher", "teacher123")
        ui.waitUntil(15_000) { vm.loggedIn.value }
        // Turns the lock on with the view model directly and locks at once, skipping the setup
        // screens.
        ui.runOnUiThread { vm.enableAppLock("1234", false); vm.lockNow() }
        waitFor("Журнал заблокирован")
        enterPin("0000")
        // The first wrong PIN leaves 9 attempts. After four more (five wrong in all) the lockout
        // message appears and the app stays locked.
        waitFor("Неверный PIN. Осталось попыток: 9")
        repeat(4) { enterPin("0000") }
        waitFor("Слишком много попыток. Подождите")
        assertTrue(vm.appLocked.value)
    }

    @Test fun setupCanBeSkipped() {
        logIn("teacher", "teacher123")
        waitFor("Защитить журнал")
        ui.onNodeWithText("Не сейчас").performScrollTo().performClick()
        ui.waitUntil(15_000) { !vm.securitySetupPending.value }
        // Skipping setup is saved in prefs and leaves the lock off.
        assertTrue(vm.repo.prefs.securityPromptDismissed)
        assertFalse(vm.lockEnabled.value)
    }
}
