/*
 * Tests MainViewModel without the UI. loggedIn logs in through a new JournalRepository and blocks
 * until it does, then builds the view model, which takes up the saved session. The tests cover PIN
 * attempts and pauses, locking after time in the background, and refusal to switch accounts while
 * changes wait to sync. until idles the main looper and sleeps 25 ms between checks, up to 800
 * times, about 20 s, then fails.
 */
package ru.lannerel.journalteacher

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.lannerel.journalteacher.data.JournalRepository

@RunWith(AppTestRunner::class)
class MainViewModelTest {
    @get:Rule val school = SchoolRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun loggedIn(login: String = "teacher", password: String = "teacher123"): MainViewModel {
        // getOrThrow makes a failed login fail the test here, not later in the view model.
        runBlocking { JournalRepository(app).login(login, password).getOrThrow() }
        return MainViewModel(app)
    }

    private fun until(check: () -> Boolean) {
        repeat(800) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(25)
        }
        error("condition not met")
    }

    @Test fun wrongPinCountsDownThenPausesAndTheRightPinUnlocks() {
        val vm = loggedIn()
        vm.enableAppLock("1234", false)
        vm.lockNow()
        assertTrue(vm.appLocked.value)
        // Each wrong PIN lowers the count: four tries leave 9, 8, 7 and 6.
        assertEquals(listOf(9, 8, 7, 6), (1..4).map { (vm.unlockWithPin("0000") as PinResult.Wrong).attemptsLeft })
        // The fifth wrong PIN starts a 30 s pause instead.
        assertEquals(30, (vm.unlockWithPin("0000") as PinResult.Locked).seconds)
        // While the pause lasts, even the right PIN returns Locked and the app stays locked.
        assertTrue(vm.unlockWithPin("1234") is PinResult.Locked)
        assertTrue(vm.appLocked.value)
        // Clearing the stored pause end lets the right PIN unlock.
        vm.repo.prefs.pinLockedUntil = 0L
        assertEquals(PinResult.Ok, vm.unlockWithPin("1234"))
        assertFalse(vm.appLocked.value)
    }

    @Test fun locksAfterBackgroundPastTheGracePeriod() {
        val vm = loggedIn()
        vm.enableAppLock("1234", false)
        vm.onAppBackground()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        vm.onAppForeground()
        assertFalse(vm.appLocked.value)
        vm.onAppBackground()
        // 5 s in the background does not lock and 11 s does, so the grace period lies between
        // those two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        vm.onAppForeground()
        assertTrue(vm.appLocked.value)
    }

    @Test fun accountSwitchIsRefusedWhileChangesArePending() {
        val first = loggedIn()
        val teacherId = first.repo.prefs.userId
        // A second login adds a second saved account; the teacher's id from the first is kept for
        // the switch.
        val vm = loggedIn("teacher2", "teacher234")
        assertEquals(2, vm.savedAccounts.value.size)
        // Waits for the loading that follows login, so its results cannot land in the middle of
        // the check.
        until { !vm.busy.value && !vm.scheduleBusy.value && vm.schedule.value.isNotEmpty() }
        // With the server offline the queued mark cannot sync and stays pending.
        school.offline()
        runBlocking { vm.repo.queueMark("1-2", 2L, 1000L, 101L, "4") }
        vm.switchAccount(teacherId)
        until { vm.message.value?.contains("несинхронизированные") == true }
        // The refusal leaves the current account unchanged.
        assertEquals("teacher2", vm.repo.prefs.userLogin)
        school.online()
    }
}
