/*
 * Drives the More tab's screens through Compose UI actions, then checks the result in the view
 * model, the app's prefs or the school server's state. The helpers build on each other. show
 * scrolls every scrollable container toward a text until that text exists. tap and typeIn call
 * show before they act. openMore reopens the tab until the wanted card appears. logInAndOpen logs
 * in as the teacher and dismisses the security prompt before it opens a card. Server state is read
 * inside synchronized blocks on that state object.
 */
package ru.lannerel.journalteacher

import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The More tab: settings and security, accounts, offline cache, my class, students, history, help. */
class MoreTest : UiTest() {
    /** Brings [text] on screen (lazy lists compose only what is visible), waiting for it to come. */
    private fun show(text: String, substring: Boolean = false, timeout: Long = 30_000) {
        // waitUntil reruns the whole block until it returns true or the timeout passes, so the
        // scroll attempts repeat while lazy lists compose more items.
        ui.waitUntil(timeout) {
            // Scrollable nodes are fetched again by index on every pass. A container where the
            // scroll fails is ignored, so a list without the text doesn't end the wait.
            ui.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { i ->
                runCatching { ui.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(hasText(text, substring)) }
            }
            ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        }
        // Once the text exists, the first match is also scrolled into view; a failure here is
        // ignored.
        runCatching { ui.onAllNodesWithText(text, substring)[0].performScrollTo() }
    }

    /**
     * When the text matches several nodes, the first one found is clicked.
     */
    private fun tap(text: String, substring: Boolean = false) {
        show(text, substring)
        ui.onAllNodesWithText(text, substring)[0].performClick()
    }

    /**
     * show runs first because type finds the field by its label without scrolling to it.
     */
    private fun typeIn(label: String, text: String) {
        show(label)
        type(label, text)
    }

    // Right after an account switch the shell may be built anew (Today tab), so the tab is tapped again.
    private fun openMore(card: String) {
        // Each of up to four rounds taps the tab and gives the card only 5 s. As soon as the card
        // shows up, the helper returns after tapping it.
        repeat(4) {
            click("Ещё")
            if (runCatching { show(card, timeout = 5_000) }.isSuccess) return tap(card)
        }
        // After four misses, one last tap with the full 30 s wait fails the test if the card never
        // appears.
        tap(card)
    }

    private fun logInAndOpen(card: String) {
        logIn("teacher", "teacher123")
        // "Не сейчас" dismisses the security setup prompt that follows a login; backToTeacher taps
        // it only when securitySetupPending is set.
        tap("Не сейчас")
        openMore(card)
    }

    private fun enterPin(pin: String) {
        // Each character is tapped as a keypad key by its text, e.g. "1234" taps 1, 2, 3, 4 and
        // then OK.
        pin.forEach { tap("$it") }
        tap("OK")
    }

    @Test fun passwordChangeThenLogInWithTheNewOne() {
        logInAndOpen("Настройки и защита")
        typeIn("Текущий пароль", "teacher123")
        typeIn("Новый пароль", "fresh-555")
        typeIn("Повторите новый пароль", "fresh-555")
        tap("Сменить пароль")
        // A successful password change must end the session, so the test waits for the logged-out
        // state before it logs in with the new password.
        ui.waitUntil(60_000) { !vm.loggedIn.value }
        logIn("teacher", "fresh-555")
        ui.waitUntil(60_000) { vm.loggedIn.value && vm.userRole.value == "teacher" }
    }

    // The learner's own switch is on the learner's profile (learner shell), so the way back is the view model's.
    private fun backToTeacher() {
        ui.runOnUiThread { vm.switchAccount(1) }
        // The wait needs both the teacher role and busy cleared, so later taps don't race the
        // account switch.
        ui.waitUntil(60_000) { vm.userRole.value == "teacher" && !vm.busy.value }
        if (vm.securitySetupPending.value) tap("Не сейчас")
        ui.waitForIdle()
    }

    /** The offline journal loaded after login has ended (its pauses between journals run on the looper's clock). */
    private fun offlineCacheIdle() =
        ui.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); !vm.offlineCacheBusy.value }

    @Test fun savedAccountIsAddedSwitchedToAndRemoved() {
        logInAndOpen("Настройки и защита")
        // A journal pulled while the new account logs in goes without a token, and its 401 would drop the new token.
        offlineCacheIdle()
        tap("Добавить аккаунт")
        typeIn("Логин электронного журнала", "learner")
        typeIn("Пароль электронного журнала", "learner123")
        tap("Войти и добавить")
        // Adding the account also logs in with it, which is why the role turns to student.
        ui.waitUntil(60_000) { vm.userRole.value == "student" }
        tap("Не сейчас")
        // The two saved accounts are the teacher's own and the added learner's.
        assertEquals(2, vm.savedAccounts.value.size)
        backToTeacher()
        openMore("Настройки и защита")
        // The first "Перейти" button is tapped; the wait below shows that it leads to the learner
        // account.
        tap("Перейти")
        ui.waitUntil(60_000) { vm.userRole.value == "student" && !vm.busy.value }
        backToTeacher()
        openMore("Настройки и защита")
        show("Перейти")
        // The remove button is found by a content description that names the login.
        ui.onNodeWithContentDescription("Удалить аккаунт learner").performClick()
        ui.waitUntil(60_000) { vm.savedAccounts.value.size == 1 }
        assertEquals("teacher", vm.savedAccounts.value.single().login)
    }

    @Test fun pinIsSetLockedNowAndDisabled() {
        logInAndOpen("Настройки и защита")
        tap("Установить PIN-код")
        waitFor("Защитить журнал")
        enterPin("1234")
        waitFor("Повторите PIN")
        enterPin("1234")
        // lockEnabled turns on only after the repeated PIN has been entered.
        ui.waitUntil(60_000) { vm.lockEnabled.value }
        openMore("Настройки и защита")
        show("Заблокировать сейчас")
        // This device has no fingerprint reader, so the lock card offers no fingerprint switch.
        assertTrue(ui.onAllNodesWithText("Разблокировка отпечатком").fetchSemanticsNodes().isEmpty())
        tap("Заблокировать сейчас")
        waitFor("Журнал заблокирован")
        enterPin("1234")
        ui.waitUntil(60_000) { !vm.appLocked.value }
        openMore("Настройки и защита")
        tap("Выключить PIN-код")
        waitFor("Установить PIN-код")
        assertFalse(vm.lockEnabled.value)
        // Turning the PIN off must also delete the stored PIN from prefs, not just the flag in the
        // view model.
        assertFalse(vm.repo.prefs.hasPin())
    }

    @Test fun offlineCacheIsDownloaded() {
        logInAndOpen("Настройки и защита")
        // The preload after login runs first.
        offlineCacheIdle()
        // The stamp is read after the preload, so only the manual refresh can move it past before.
        val before = vm.repo.prefs.offlineCacheAt
        // The short sleep lets the refreshed stamp come out strictly greater than before, which
        // the wait checks with >.
        Thread.sleep(5)
        tap("Обновить данные для работы без сети")
        // Each poll advances the main looper's clock by 200 ms, so the refresh's timed pauses can
        // pass.
        ui.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); vm.repo.prefs.offlineCacheAt > before }
        show("Офлайн-база готова", true)
        show("Офлайн-база обновлена", true)
    }

    @Test fun myClassShowsALearnersAverage() {
        logInAndOpen("Классное руководство")
        ui.waitUntil(60_000) { vm.myClass.value != null }
        // A missing key gives "", which the next assert rejects. The screen must then show both
        // the learner's name and the same average text.
        val avg = vm.myClass.value!!.overall["101"].orEmpty()
        assertTrue(avg.isNotBlank())
        show("Смирнов Алексей", true)
        show("Средний балл: $avg", true)
    }

    @Test fun learnerIsAddedGetsLoginsAndANewPassword() {
        logInAndOpen("Классное руководство")
        tap("Ученики и доступы в дневник")
        tap("Добавить учеников")
        typeIn("ФИО, по одному в строке", "Новиков Пётр")
        tap("Добавить")
        show("Новиков Пётр", true)
        tap("Создать логины для учеников и родителей")
        // The confirm button is matched by the substring "подтвердить".
        tap("подтвердить", substring = true)
        show("Логины и пароли", true)
        val s = school.server.state
        // single throws unless exactly one learner has the name and exactly one student account
        // points at that learner.
        val password = synchronized(s) {
            val id = s.students.values.single { it.name == "Новиков Пётр" }.id
            s.users.values.single { it.studentId == id && it.role == "student" }.password
        }
        show("пароль $password", true)
        // onNode needs exactly one scrollable container on this screen, unlike show, which tries
        // every one.
        ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("Действия: Смирнов Алексей"))
        ui.onNodeWithContentDescription("Действия: Смирнов Алексей").performClick()
        tap("Новый пароль ученику")
        tap("Выдать")
        // The wait ends once user 10's password on the server no longer equals "learner123"; the
        // screen must then show the new value.
        ui.waitUntil(60_000) { synchronized(s) { s.users.getValue(10).password != "learner123" } }
        show("Пароль: " + synchronized(s) { s.users.getValue(10).password }, true)
    }

    @Test fun markChangeShowsInTheHistory() {
        logIn("teacher", "teacher123")
        tap("Не сейчас")
        ui.runOnUiThread { vm.selectPair("1-1") }
        // A nonzero selected period and a lesson of pair "1-1" must both be loaded before a lesson
        // can be picked.
        ui.waitUntil(60_000) { vm.selectedPeriod.value != 0L && vm.lessons.value.any { it.pairKey == "1-1" } }
        val lesson = vm.lessons.value.first { it.pairKey == "1-1" }
        // The mark is queued locally first, so pendingCount rises; refresh then empties the queue,
        // and the server history must end with "→ 3/4".
        ui.runOnUiThread { vm.putMarkFor(lesson.id, 101, "3/4") }
        ui.waitUntil(60_000) { vm.pendingCount.value > 0 }
        ui.runOnUiThread { vm.refresh() }
        ui.waitUntil(60_000) { vm.pendingCount.value == 0 }
        val s = school.server.state
        assertTrue(synchronized(s) { s.history.any { it.detail.endsWith("→ 3/4") } })
        openMore("История оценок")
        show("Смирнов Алексей, урок ${lesson.date}:", true)
        show("→ 3/4", true)
    }

    @Test fun settingsShowTheProfileAndLogOut() {
        logInAndOpen("Настройки и защита")
        show("Логин: teacher", true)
        tap("Выйти из аккаунта")
        ui.waitUntil(60_000) { !vm.loggedIn.value }
        show("Войти", true)
        // Logging out must leave the stored token blank.
        assertTrue(vm.repo.prefs.token.isBlank())
    }

    @Test fun helpExplainsMarksAbsencesOfflineAndSync() {
        logInAndOpen("Помощь")
        listOf("Оценки", "Пропуски", "Офлайн-режим", "Синхронизация").forEach { show(it) }
    }
}
