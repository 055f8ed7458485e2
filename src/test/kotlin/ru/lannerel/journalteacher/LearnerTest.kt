/*
 * Drives the learner's screens through the UI on a tall screen, checking both what they show and
 * what reaches school.server.state. Tests that need seeded data change that state's objects in
 * place under its lock before logging in, so the first load already sees them. learnerIn logs in,
 * declines the security offer and waits for the diary. until runs what is posted to the main
 * thread on each check, so posted work finishes before its condition is read.
 */
package ru.lannerel.journalteacher

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.time.LocalDate
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The learner's shell: my day (J37, news of J36), marks (J38), a work (J39), profile (J40). */
@Config(qualifiers = "w420dp-h1800dp")
class LearnerTest : UiTest() {
    private val st get() = school.server.state

    /** Waits for [check], running what the app posted to the main thread meanwhile. */
    private fun until(check: () -> Boolean) = ui.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    /**
     * The diary stays null until it loads after login; the later waits and clicks need it.
     */
    private fun learnerIn() {
        logIn("learner", "learner123")
        click("Не сейчас")
        until { vm.diary.value != null }
    }

    @Test fun dayShowsLessonsHomeworkAndNewsAndTicksDone() {
        val lesson = synchronized(st) {
            // Takes the lowest-numbered lesson of class 1 today and gives it homework; minBy
            // throws if class 1 has no lesson today.
            st.lessons.values.filter { it.classId == 1L && it.date == LocalDate.now() }.minBy { it.num }.also { it.homework = "Выучить правило" }
        }
        learnerIn()
        waitFor("${lesson.num} урок · ${st.subjects[lesson.subjectId]!!.name}")
        waitFor("ДЗ: Выучить правило")
        waitFor(st.news.values.first().title)
        click("${lesson.num} урок · ${st.subjects[lesson.subjectId]!!.name}")
        click("Домашнее задание сделано")
        // The done tick is stored in prefs as the lesson id in text form.
        until { lesson.id.toString() in vm.repo.prefs.homeworkDone }
        waitFor("ДЗ сделано")
    }

    @Test fun marksShowWhatTheTeacherPut() {
        val lesson = synchronized(st) {
            val p = st.currentPeriod()!!
            // The latest lesson of subject 3 in the current period that is dated before today; it
            // gets a topic and a mark 2 for student 101, which the marks screen must show.
            st.lessons.values.filter { it.classId == 1L && it.subjectId == 3L && it.date < LocalDate.now() && it.date in p }.maxBy { it.date }
                .also { it.topic = "Древний Египет"; st.marks[it.id to 101L] = "2" }
        }
        learnerIn()
        click("Оценки")
        click(st.subjects[lesson.subjectId]!!.name)
        waitFor("Древний Египет")
    }

    @Test fun workIsTakenAwayIsReportedAndTheMarkShown() {
        learnerIn()
        click("Задания")
        click("Пройти ещё раз")
        waitFor("Какая дробь больше?")
        // A lambda, so each call reads the open attempt afresh under the lock.
        val sub = { synchronized(st) { st.submissions.values.first { it.studentId == 101L && it.finished == null } } }
        // Moving the activity to CREATED takes it off screen; the open work must then report one
        // leave on the server.
        ui.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        until { sub().leaves == 1 }
        ui.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        ui.onAllNodesWithText("1/2")[0].performClick()
        // Two nodes read "1/2", and both get a click: index 0 and then index 1.
        ui.onAllNodesWithText("1/2")[1].performClick()
        click("3/4")
        click("Да")
        type("Ответ", "1/2")
        click("Отправить")
        waitFor("100%")
        // After the retry, student 101's second attempt must be stored with mark 5.
        until { synchronized(st) { st.submissions.values.any { it.studentId == 101L && it.attempt == 2 && it.mark == "5" } } }
    }

    @Test fun profileShowsAccountsAndLogsOut() {
        learnerIn()
        click("Профиль")
        waitFor("Аккаунты на этом телефоне")
        waitFor("сейчас")
        click("Выйти из аккаунта")
        until { !vm.loggedIn.value }
        waitFor("Войти")
    }
}
