/*
 * Opens the seeded work through the Results tab's class filter and work list. The tests check
 * percentages and marks, each attempt's line, the transfer of marks to the journal, a reissue and
 * archive-then-delete, reading the server state under its lock. Some tests edit that state before
 * the screen opens.
 */
package ru.lannerel.journalteacher

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import ru.lannerel.journalteacher.stubs.Submission

/** J20–J22: the teacher's Results tab on the seeded work (issue 1, 5А Математика: 101 → "4", 102 → "5"). */
@Config(qualifiers = "w411dp-h1600dp")
class ResultsTest : UiTest() {
    /**
     * The getter reads school.server on every use because SchoolRule replaces the server object
     * when it comes back online.
     */
    private val state get() = school.server.state

    private fun openSeededWork() {
        logIn("teacher", "teacher123")
        click("Не сейчас")
        click("Результаты")
        click("Класс:", substring = true)
        click("5А · Математика")
        click("Обыкновенные дроби")
        waitFor("Смирнов Алексей")
    }

    @Test fun worksResultsAndASubmission() {
        openSeededWork()
        waitFor("80%")
        waitFor("100%")
        for (mark in listOf("4", "5")) assertTrue(ui.onAllNodesWithText(mark, substring = false).fetchSemanticsNodes().isNotEmpty())
        waitFor("Не выполнял")
        click("Смирнов Алексей")
        waitFor("РАБОТА УЧЕНИКА")
        waitFor("Какая дробь больше?")
    }

    @Test fun eachAttemptShowsItsPointsAndMark() {
        synchronized(state) {
            val first = state.submissions.getValue(1)
            val id = state.newId()
            // Adds a second attempt for learner 101 on issue 1 with 5 of 5 points, 100% and mark
            // "5", reusing the first attempt's times and answers.
            state.submissions[id] = Submission(id, 1, 101, 2, first.started, first.finished, first.answers, 5.0, 5.0, 100, "5")
        }
        openSeededWork()
        waitFor("Попытка 1 · 4 из 5 · 80% · оценка 4")
        waitFor("Попытка 2 · 5 из 5 · 100% · пересдал на 5")
    }

    @Test fun marksGoToTheJournal() {
        openSeededWork()
        click("Перенести в журнал")
        waitFor("Перенесено на урок")
        synchronized(state) {
            val lesson = state.issues.getValue(1).transferLessonId
            // Marks are keyed by (lesson id, learner id). Only the part after the last '/' is
            // compared, e.g. "3/4" gives "4".
            assertEquals("4", state.marks[lesson to 101L]!!.split('/').last())
            assertEquals("5", state.marks[lesson to 102L]!!.split('/').last())
        }
    }

    @Test fun reissueToThoseWhoHaveNotPassed() {
        openSeededWork()
        click("Выдать снова")
        waitFor("ВЫДАТЬ СНОВА")
        click("Создать пересдачу")
        waitFor("сдали 0 из 2")
        synchronized(state) {
            // The reissue must target 103 and 104 only, leaving out 101 and 102, who hold marks.
            assertEquals(setOf(103L, 104L), state.issues.values.single { it.id != 1L }.targets)
        }
    }

    @Test fun archiveThenDelete() {
        openSeededWork()
        click("В архив")
        waitFor("Из архива")
        synchronized(state) { assertTrue(state.issues.getValue(1).archived) }
        // The archive request must finish before Delete is tapped.
        ui.waitUntil(30_000) { vm.issueBusyIds.value.isEmpty() }
        click("Удалить")
        waitFor("Результаты учеников будут удалены")
        // The second "Удалить" node is clicked, since the first is the button already tapped.
        ui.onAllNodesWithText("Удалить")[1].performClick()
        waitFor("Выданных работ нет")
        synchronized(state) { assertNull(state.issues[1]) }
    }
}
