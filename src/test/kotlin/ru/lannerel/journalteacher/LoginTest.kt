/*
 * Logs in through the UI with the teacher account, checks the role and the stored user name, then
 * checks that a wrong password shows the server's error, which clears once the Compose clock moves
 * on.
 */
package ru.lannerel.journalteacher

import org.junit.Assert.assertEquals
import org.junit.Test

class LoginTest : UiTest() {
    @Test fun teacherLogsIn() {
        logIn("teacher", "teacher123")
        ui.waitUntil(15_000) { vm.userRole.value == "teacher" }
        assertEquals("Иванова Мария Петровна", vm.repo.prefs.userName)
    }

    @Test fun wrongPasswordShowsTheServersError() {
        logIn("teacher", "nope")
        waitFor("Неверный логин или пароль")
        // The message closes by itself after a few seconds.
        ui.mainClock.advanceTimeBy(5_000)
        ui.waitUntil(15_000) { vm.message.value == null }
    }
}
