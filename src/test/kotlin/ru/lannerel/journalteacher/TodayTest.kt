/*
 * Covers the teacher's Today tab: the timetable across dates, topic and homework edits that reach
 * the server, KTP topics, a substitute lesson added and then deleted, and an edit made offline and
 * sent later. Checks poll a copy of the server's lessons while idling the main looper.
 */
package ru.lannerel.journalteacher

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import android.os.Looper
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.lannerel.journalteacher.stubs.Lesson

/** Teacher's Today tab (J9–J12) and lesson edits made offline (J7). */
@Config(qualifiers = "w420dp-h1800dp")
class TodayTest : UiTest() {
    /**
     * The lessons are copied under the state's lock, so the list is not iterated while server
     * threads change it.
     */
    private fun lessons(): List<Lesson> = synchronized(school.server.state) { school.server.state.lessons.values.toList() }

    /** Waits for [check], running what the app posted to the main thread meanwhile. */
    private fun until(check: () -> Boolean) = ui.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    /**
     * Polls until at least one server lesson matches.
     */
    private fun serverHas(check: (Lesson) -> Boolean) = until { lessons().any(check) }

    /** Logs in as teacher and waits until today's lessons are on the screen. */
    private fun teacherDay() {
        logIn("teacher", "teacher123")
        click("Не сейчас")
        waitFor("Нажмите, чтобы изменить тему или ДЗ")
    }

    /**
     * This order maps a lesson to its index among the screen's "Карточка" buttons, so the tests
     * rely on it matching the on-screen order.
     */
    private val order = ThenBySubjectNameComparator(ThenByClassNameComparator(ThenByNumComparator(ScheduleDateComparator())))

    /**
     * Builds the title in the form "<num> урок · <class> · <subject>"; !! fails the test if the
     * class or subject is missing.
     */
    private fun lessonTitle(l: Lesson): String = with(school.server.state) {
        "${l.num} урок · ${classes[l.classId]!!.name} · ${subjects[l.subjectId]!!.name}"
    }

    @Test fun dayShowsTheTimetableAndChangesDate() {
        teacherDay()
        // Only the lessons with teacherId 1 are expected, first today's and then, after the
        // next-day arrow, tomorrow's.
        val mine = lessons().filter { it.teacherId == 1L }
        mine.filter { it.date == LocalDate.now() }.forEach { waitFor(lessonTitle(it)) }
        waitFor("Мой день")
        waitFor("Родительское собрание")
        ui.onNodeWithContentDescription("Следующий день").performClick()
        mine.filter { it.date == LocalDate.now().plusDays(1) }.forEach { waitFor(lessonTitle(it)) }
    }

    @Test fun topicEditedOnTheCardReachesTheServer() {
        teacherDay()
        click("Нажмите, чтобы изменить тему или ДЗ")
        type("Тема", "Сравнение дробей, повторение")
        click("Сохранить")
        serverHas { it.topic == "Сравнение дробей, повторение" }
    }

    @Test fun suggestedKtpTopicIsTaken() {
        teacherDay()
        val lesson = vm.schedule.value.first { it.date == LocalDate.now().toString() && it.suggestion != null }
        click("Тема из КТП: ${lesson.suggestion!!.number}. ${lesson.suggestion!!.title}")
        serverHas { it.id == lesson.id && it.topic == lesson.suggestion!!.title }
    }

    @Test fun lessonAddedOnAnEmptyDayThenDeleted() {
        teacherDay()
        // The test assumes that the date 25 days ahead has no seeded lessons.
        val empty = LocalDate.now().plusDays(25)
        ui.runOnUiThread { vm.setDate(empty) }
        // The day's schedule comes first: a load still under way would replace the added lesson.
        until { !vm.scheduleBusy.value }
        click("Поставить замену")
        type("Тема", "Замена: проценты")
        click("Добавить")
        waitFor("Тема: Замена: проценты")
        // The sync button sends changes only once the pending count shows them.
        until { vm.pendingCount.value > 0 || lessons().any { it.date == empty } }
        ui.onNodeWithContentDescription("Обновить").performClick()
        serverHas { it.date == empty && it.topic == "Замена: проценты" }
        // A positive id means that the server's id has replaced the lesson's local one.
        until { vm.schedule.value.any { it.date == empty.toString() && it.id > 0 } }
        click("Нажмите, чтобы изменить тему или ДЗ")
        click("Удалить")
        click("Да, удалить")
        waitFor("Уроков нет")
        // The same wait as for the add: the delete is either counted as pending or already gone
        // from the server.
        until { vm.pendingCount.value > 0 || lessons().none { it.date == empty } }
        ui.onNodeWithContentDescription("Обновить").performClick()
        until { lessons().none { it.date == empty } }
    }

    @Test fun lessonCardSavesHomeworkAndLinksAKtpTopic() {
        teacherDay()
        val lesson = vm.schedule.value.first { it.date == LocalDate.now().toString() && it.subject_name == "Математика" }
        // The position among today's lessons picks which "Карточка" button to click.
        val index = vm.schedule.value.filter { it.date == LocalDate.now().toString() }.sortedWith(order).indexOf(lesson)
        waitFor("Карточка")
        ui.onAllNodesWithText("Карточка")[index].performClick()
        waitFor("Домашнее задание")
        type("Домашнее задание", "№ 215, 216")
        click("Сохранить")
        serverHas { it.id == lesson.id && it.homework == "№ 215, 216" }
        waitFor("Сохранено")
        click("Темы КТП")
        // The plan's last topic is chosen; !! fails the test if the pair has no plan.
        val topic = synchronized(school.server.state) { school.server.state.planOf(lesson.class_id, lesson.subject_id)!!.topics.last() }
        click(topic.title)
        click("Поставить")
        serverHas { it.id == lesson.id && it.topicId == topic.id && it.topic == topic.title }
    }

    @Test fun editMadeOfflineIsSentBySync() {
        teacherDay()
        // Opening the lesson in the journal loads its pair, so the lesson is kept on the phone.
        val lesson = vm.schedule.value.filter { it.date == LocalDate.now().toString() }.sortedWith(order)[0]
        click("В журнал")
        // hasLocalLesson suspends, so each poll blocks on it.
        until { runBlocking { vm.repo.hasLocalLesson(lesson.id) } }
        click("Сегодня")
        // With the server stopped, the save stays queued and the pending count shows 1. online
        // restarts the server with the same state, and the refresh button sends the edit.
        school.offline()
        click("Нажмите, чтобы изменить тему или ДЗ")
        type("Тема", "Тема без сети")
        click("Сохранить")
        waitFor("Не отправлено: 1")
        school.online()
        ui.onNodeWithContentDescription("Обновить").performClick()
        serverHas { it.id == lesson.id && it.topic == "Тема без сети" }
        until { vm.pendingCount.value == 0 }
    }
}
