/*
 * UI tests of the admin shell under Robolectric. Each test logs in through the screen, moves by
 * visible text and then waits for the shared school.server.state to show the action. Some tests
 * check the login endpoint directly or seed audit rows before the app loads them. The state object
 * is read and written only inside synchronized(state), matching how serverSays checks it. The tall
 * 411×1600dp screen lets long lists show more rows at once.
 */
package ru.lannerel.journalteacher

import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.lannerel.journalteacher.stubs.Assignment
import ru.lannerel.journalteacher.stubs.AuditRow

/** J36, J41–J46: the admin shell against the seeded admin (admin/admin123). */
@Config(qualifiers = "w411dp-h1600dp")
class AdminTest : UiTest() {
    /**
     * A getter, so each use reads the current server state object.
     */
    private val state get() = school.server.state

    /**
     * Polls for up to 15 seconds. Each poll first drains the main looper so queued UI work and
     * callbacks run, then evaluates the check under the state lock.
     */
    private fun serverSays(check: () -> Boolean) =
        ui.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); synchronized(state) { check() } }

    /**
     * Logs in, skips the setup prompt with "Не сейчас", then opens "Управление" and the named
     * section, in the order the screens appear.
     */
    private fun openManage(section: String) {
        logIn("admin", "admin123")
        click("Не сейчас")
        click("Управление")
        click(section)
    }

    /**
     * The match is limited to nodes inside a dialog, because the same label can also be on the
     * screen behind it.
     */
    private fun clickInDialog(text: String) {
        waitFor(text)
        ui.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    }

    /**
     * Waits up to 30 seconds until no dialog node is left in the tree.
     */
    private fun dialogClosed() = ui.waitUntil(30_000) { ui.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }

    /**
     * Posts the credentials straight to the login endpoint, bypassing the UI, and returns the raw
     * response body.
     */
    private fun loginAnswer(login: String, password: String): String {
        val c = URL(school.server.baseUrl + "api/mobile/login").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write("""{"login":"$login","password":"$password"}""".toByteArray()) }
        // HttpURLConnection's inputStream throws on an HTTP error status, so a refusal is readable
        // here only if it comes with a success status.
        return c.inputStream.bufferedReader().readText()
    }

    @Test fun overviewShowsTheCounts() {
        logIn("admin", "admin123")
        click("Не сейчас")
        waitFor("Ученики")
        // The expected number is taken from the server's student list, and the screen must show it
        // somewhere.
        val students = synchronized(state) { state.students.size }
        assertTrue(ui.onAllNodesWithText("$students").fetchSemanticsNodes().isNotEmpty())
        waitFor("5А")
        waitFor("6Б")
    }

    @Test fun disableTheLearnerThenEnableAndResetTheTeachersPassword() {
        openManage("Пользователи")
        click("Ученики")
        waitFor("Смирнов Алексей")
        // onNode needs exactly one match, so only one switch may be on the learner list at this
        // point.
        ui.onNode(isToggleable()).performClick()
        clickInDialog("Отключить")
        serverSays { state.users.values.none { it.login == "learner" && it.active } }
        assertTrue(loginAnswer("learner", "learner123").contains("Учётная запись отключена"))
        // Waits until the switch shows off before toggling back, so the second click acts on the
        // updated switch.
        ui.waitUntil(30_000) { ui.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().isNotEmpty() }
        ui.onNode(isToggleable()).performClick()
        clickInDialog("Включить")
        serverSays { state.users.values.any { it.login == "learner" && it.active } }
        assertTrue(loginAnswer("learner", "learner123").contains("\"ok\":true"))

        click("Учителя")
        waitFor("Иванова Мария Петровна")
        click("Пароль")
        // The password field is picked by both an editable action and its label, so the text goes
        // into that field and not into some other text.
        ui.onNode(hasSetTextAction() and hasText("Новый пароль")).performTextInput("fresh-777")
        clickInDialog("Сохранить")
        // single() also fails the check if no teacher, or more than one, has that login.
        serverSays { state.users.values.single { it.login == "teacher" }.password == "fresh-777" }
    }

    @Test fun addRenameDeleteAClassEachInTheAuditLog() {
        openManage("Классы")
        click("Добавить класс")
        type("Название", "7В")
        clickInDialog("Сохранить")
        // The dialog must be gone before the new class is clicked, or the click could land on the
        // dialog.
        dialogClosed()
        click("7В")
        // The old name is cleared first so that typing leaves only the new name.
        ui.onNode(hasSetTextAction() and hasText("7В")).performTextClearance()
        type("Название", "7Г")
        clickInDialog("Сохранить")
        serverSays { state.classes.values.any { it.name == "7Г" } }
        dialogClosed()
        click("7Г")
        clickInDialog("Удалить класс")
        serverSays { state.classes.values.none { it.name == "7Г" } }
        ui.onNodeWithContentDescription("Назад").performClick()
        click("Журнал событий")
        waitFor("Создан класс 7В")
        waitFor("7В → 7Г")
        waitFor("Удалён класс 7Г")
    }

    @Test fun auditLogSearch() {
        // The two audit rows are added under the lock before login, so the log screen loads them
        // with the rest.
        synchronized(state) {
            state.audit += AuditRow(state.newId(), state.now(), "Админ", "127.0.0.1", "Предмет", "Добавлен предмет «Химия»")
            state.audit += AuditRow(state.newId(), state.now(), "Админ", "127.0.0.1", "Класс", "Создан класс 9А")
        }
        openManage("Журнал событий")
        waitFor("Создан класс 9А")
        type("Поиск по журналу", "химия")
        // The lowercase query must still match «Химия» and hide the class row.
        ui.waitUntil(15_000) { ui.onAllNodesWithText("Создан класс 9А").fetchSemanticsNodes().isEmpty() }
        waitFor("Добавлен предмет «Химия»")
    }

    @Test fun addATeacherWithAnAssignment() {
        openManage("Учителя")
        click("Добавить учителя")
        type("ФИО", "Петров Пётр Петрович")
        clickInDialog("Добавить")
        waitFor("Логин: teacher3")
        click("Готово")
        waitFor("Петров Пётр Петрович")
        // The index comes from the server's teachers sorted by name, which assumes the screen
        // lists its "Назначить" buttons in that same order.
        val (id, index) = synchronized(state) {
            val teachers = state.users.values.filter { it.role == "teacher" }.sortedBy { it.name }
            teachers.single { it.login == "teacher3" }.id to teachers.indexOfFirst { it.login == "teacher3" }
        }
        ui.onAllNodesWithText("Назначить")[index].performClick()
        click("Класс: —")
        click("6Б")
        click("Предмет: —")
        click("История")
        clickInDialog("Назначить")
        // Waits for this exact assignment triple, built with the new teacher's id.
        serverSays { Assignment(id, 2, 3) in state.assignments }
        waitFor("6Б · История")
    }

    @Test fun publishAndDeleteANewsItem() {
        openManage("Новости")
        click("Новая новость")
        type("Заголовок", "Экскурсия в музей")
        type("Текст", "В пятницу после уроков")
        clickInDialog("Опубликовать")
        waitFor("Экскурсия в музей")
        serverSays { state.news.values.any { it.title == "Экскурсия в музей" } }
        // The delete button is chosen by the item's position in the view model's news list.
        ui.onAllNodesWithContentDescription("Удалить новость")[vm.news.value.indexOfFirst { it.title == "Экскурсия в музей" }].performClick()
        clickInDialog("Удалить")
        serverSays { state.news.values.none { it.title == "Экскурсия в музей" } }
    }

    @Test fun journalsAndResultsAcrossClasses() {
        logIn("admin", "admin123")
        click("Не сейчас")
        click("Журналы")
        click("Класс: ", substring = true)
        click("6Б · Русский язык")
        // Waits until both the students and the lessons of the chosen journal include entries with
        // pairKey "2-2".
        ui.waitUntil(15_000) { vm.students.value.any { it.pairKey == "2-2" } && vm.lessons.value.any { it.pairKey == "2-2" } }
        // A mark is queued, counted in the top bar and sent by its sync button.
        val lesson = vm.lessons.value.first { it.pairKey == "2-2" }.id
        val student = vm.students.value.first { it.pairKey == "2-2" }.id
        // The mark is only queued here, which is why the "Не отправлено: 1" counter is expected
        // next.
        ui.runOnUiThread { vm.putMarkFor(lesson, student, "4") }
        waitFor("Не отправлено: 1")
        ui.onNodeWithContentDescription("Обновить").performClick()
        // Server marks are keyed by the lesson and student pair.
        serverSays { state.marks[lesson to student] == "4" }
        click("Результаты")
        click("Класс:", substring = true)
        click("5А · Математика")
        click("Обыкновенные дроби")
        waitFor("Смирнов Алексей")
    }
}
