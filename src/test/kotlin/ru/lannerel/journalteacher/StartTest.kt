/*
 * Covers app start. One test restores a session from the stored token and checks that periodic
 * sync work is enqueued again. The other shows the update offer, which updateOffered turns on for
 * this class, then checks that skipping it is saved and that the installed version is not offered.
 */
package ru.lannerel.journalteacher

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : UiTest() {
    override val updateOffered get() = true

    @Test fun aStoredTokenRestoresTheSessionAndSchedulesSync() {
        logIn("teacher", "teacher123")
        ui.waitUntil(15_000) { vm.userRole.value == "teacher" }
        val app = ApplicationProvider.getApplicationContext<JournalTeacherApp>()
        val work = WorkManager.getInstance(app)
        // Cancelling and pruning the unique work first means that an ENQUEUED entry found later
        // can only come from the restart.
        work.cancelUniqueWork("journal-periodic-sync").result.get()
        work.pruneWork().result.get()
        ui.activityRule.scenario.close()

        // The process starts again with the token stored.
        app.onCreate()
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            assertTrue(it.vm.loggedIn.value)
            assertEquals("teacher", it.vm.userRole.value)
        }
        waitFor("Защитить журнал")
        assertTrue(work.getWorkInfosForUniqueWork("journal-periodic-sync").get().any { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test fun theUpdateOfferShowsAndCanBeSkipped() {
        waitFor("Доступна версия 2.0.0")
        click("Пропустить")
        ui.waitUntil(15_000) { ui.onAllNodesWithText("Доступна версия").fetchSemanticsNodes().isEmpty() }
        assertEquals("2.0.0", vm.repo.prefs.skippedVersion)
        // The installed version (the manifest's 1.0) is not offered.
        synchronized(school.server.state) { school.server.state.appVersion.version = "1.0" }
        // The skip is cleared so that a null offer can only come from the version check.
        vm.repo.prefs.skippedVersion = ""
        lateinit var check: Job
        ui.runOnUiThread { check = vm.checkAppUpdate() }
        // Each poll idles the main looper so that the check's posted work runs and the job can
        // complete.
        ui.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); check.isCompleted }
        assertNull(vm.appUpdate.value)
    }
}
