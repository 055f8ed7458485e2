/*
 * Drives the teacher's journal screen through the Compose test rule on Robolectric, and checks
 * each outcome twice: in the view model's flows and in school.server.state, which is read under a
 * lock on that state. Every test starts with openJournal, which logs in, opens the 5А · Математика
 * pair and waits for the offline cache to finish, so a late pull cannot undo a later sync. Mark
 * edits then pass through queued before the refresh button is pressed. Waits that depend on timed
 * work go through waitWithClock, which moves the main looper's clock by hand.
 */
package ru.lannerel.journalteacher

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.core.content.FileProvider
import java.io.File
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Screen size for the whole class; marksTheLastStudentOnAShortScreen overrides it with a shorter
 * one.
 */
@Config(qualifiers = "w411dp-h891dp")
class JournalTest : UiTest() {
    /**
     * A getter, so each use reads school.server.state afresh; every read or change of it below is
     * made under synchronized(state).
     */
    private val state get() = school.server.state

    /** Logs the teacher in, skips the PIN setup, opens the Journal tab on 5А Математика. */
    private fun openJournal() {
        logIn("teacher", "teacher123")
        click("Не сейчас")
        click("Журнал")
        click("Класс: ", substring = true)
        click("5А · Математика")
        // Lessons and students load after the pair is picked: the wait holds until both lists hold
        // pair "1-1" and the selected lesson is one of that pair's.
        ui.waitUntil(15_000) {
            vm.students.value.any { it.pairKey == "1-1" } && vm.lessons.value.any { it.pairKey == "1-1" && it.id == vm.selectedLesson.value }
        }
        // The offline journal loaded after login pulls each journal once; a pull sent before a sync and
        // answered after it would bring back the marks as they were.
        waitWithClock { !vm.offlineCacheBusy.value && vm.offlineCacheProgress.value.startsWith("Офлайн-база") }
    }

    /** FileProvider keeps its roots in a static map, which outlives a test's data folder under Robolectric. */
    @Before fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Waits until the marks stand on the phone and the pending count has caught up with them (the
     * refresh button sends changes only when it shows some), unless a refresh already sent them.
     */
    private fun queued(lesson: Long, marks: Map<Long, String>) = ui.waitUntil(15_000) {
        marks.all { (id, v) -> vm.pairMarks.value.any { it.lessonId == lesson && it.studentId == id && it.value == v } } &&
            (vm.pendingCount.value > 0 || marks.all { (id, v) -> serverMark(lesson, id) == v })
    }

    /** A button of the open dialog. */
    private fun clickInDialog(text: String) =
        ui.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    private fun pickLesson(date: LocalDate) {
        // Takes the first lesson whose ISO date string matches, and throws if the loaded list has
        // none on that date; the picker is then clicked by the text lessonLabel gives for it.
        val l = vm.lessons.value.first { it.date == date.toString() }
        click("Урок: ", substring = true)
        click(lessonLabel(l))
        ui.waitUntil(5_000) { vm.selectedLesson.value == l.id }
    }

    /** Waits while the main looper's clock moves on (Robolectric moves it only when told). */
    private fun waitWithClock(check: () -> Boolean) = ui.waitUntil(15_000) {
        // Each check moves the looper clock by 0.5 s, so work polled every 2.5 s fires after about
        // five checks within the 15 s limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        check()
    }

    /** The AI job is polled every 2.5 s of the main looper's clock. */
    private fun waitForAi(text: String) = waitWithClock { ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Marks are keyed by (lessonId, studentId); null means the server holds no mark for that
     * student on that lesson.
     */
    private fun serverMark(lessonId: Long, studentId: Long) = synchronized(state) { state.marks[lessonId to studentId] }

    @Test fun picksPairPeriodAndLesson() {
        openJournal()
        click("Класс: ", substring = true)
        click("6Б · Математика")
        waitFor("Морозов Иван")
        click("Период: ", substring = true)
        click("1 полугодие")
        waitFor("Уроков нет")
        click("Период: ", substring = true)
        click("2 полугодие")
        // pickLesson reads vm.lessons, so the lessons of period 2 must have arrived before it is
        // called.
        ui.waitUntil(15_000) { vm.selectedPeriod.value == 2L && vm.lessons.value.isNotEmpty() }
        // Dates are ISO strings, so minOf picks the earliest lesson, e.g. "2024-01-09" sorts
        // before "2024-02-01".
        pickLesson(LocalDate.parse(vm.lessons.value.minOf { it.date }))
        assertEquals("2-1", vm.selectedPair.value)
        waitFor("Морозов Иван")
    }

    @Test fun putsMarksAndFillsTheEmptyCells() {
        openJournal()
        pickLesson(LocalDate.now())
        val lesson = vm.selectedLesson.value
        click("Смирнов Алексей")
        clickInDialog("5")
        click("Кузнецова Анна")
        clickInDialog("4")
        // The two names clicked above are students 101 and 102; the refresh is pressed only once
        // both marks count as pending.
        queued(lesson, mapOf(101L to "5", 102L to "4"))
        ui.onNode(hasContentDescription("Обновить")).performClick()
        // Success needs both marks on the server and nothing left pending on the phone.
        waitWithClock { serverMark(lesson, 101) == "5" && serverMark(lesson, 102) == "4" && vm.pendingCount.value == 0 }
        // The refresh ends binding the lesson's marks anew: "all without a mark" reads them.
        ui.waitUntil(15_000) {
            !vm.busy.value && vm.selectedLesson.value == lesson &&
                vm.marks.value.map { it.studentId to it.value }.containsAll(listOf(101L to "5", 102L to "4"))
        }

        // Fills every empty cell with 3, which leaves students 103 and 104 as the only ones
        // changed, since 101 and 102 already hold marks.
        click("Всем без отметки")
        clickInDialog("3")
        queued(lesson, mapOf(103L to "3", 104L to "3"))
        ui.onNode(hasContentDescription("Обновить")).performClick()
        // The whole row of four is compared, so the bulk fill must not overwrite the 5 and the 4
        // set earlier.
        waitWithClock { listOf(101L, 102L, 103L, 104L).map { serverMark(lesson, it) } == listOf("5", "4", "3", "3") }
        ui.waitUntil(15_000) { vm.pendingStudents.value.isEmpty() }
    }

    /** On a short phone the selectors card gives way while the list scrolls, so the last student can be marked. */
    @Config(qualifiers = "w320dp-h640dp")
    @Test fun marksTheLastStudentOnAShortScreen() {
        openJournal()
        val lesson = vm.selectedLesson.value
        val last = vm.students.value.last()
        repeat(3) { ui.onNode(hasScrollAction()).performTouchInput { swipeUp() } }
        // assertIsDisplayed proves that the three swipes brought the last row fully on screen
        // before it is tapped.
        ui.onNode(hasText(last.name)).assertIsDisplayed().performClick()
        clickInDialog("5")
        queued(lesson, mapOf(last.id to "5"))
    }

    @Test fun setsFinalMarksAndExportsCsv() {
        openJournal()
        click("Итоговые")
        waitFor("Попов Дмитрий")
        ui.onNode(hasContentDescription("Итоговая отметка: Попов Дмитрий")).performClick()
        clickInDialog("5")
        val period = vm.selectedPeriod.value
        // Final marks are keyed by (student, 1L, period); student 103 is the one named in the
        // content description clicked above.
        ui.waitUntil(15_000) { synchronized(state) { state.finals[Triple(103L, 1L, period)] } == "5" }
        assertEquals("5", vm.report.value!!.rows.first { it.student_id == 103L }.final)

        click("Итоговые по среднему")
        // Waits until every row that has a suggested mark also has a final, i.e. the bulk action
        // has filled all of them.
        ui.waitUntil(15_000) { vm.report.value!!.rows.all { it.final.isNotBlank() || it.suggested.isBlank() } }
        // Another student's row shows that the server's final equals the suggestion, not only that
        // the UI changed.
        val row = vm.report.value!!.rows.first { it.student_id != 103L && it.suggested.isNotBlank() }
        assertEquals(row.suggested, synchronized(state) { state.finals[Triple(row.student_id, 1L, period)] })

        click("CSV")
        // The export starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent carrying the
        // file's Uri in EXTRA_STREAM.
        ui.waitUntil(15_000) { shadowOf(ui.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(ui.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val csv = ui.activity.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
        // The file is read back through the content resolver: fields are split by ';' and rows end
        // in CRLF, so the student's row ends ";5\r\n". csv is also the failure message.
        assertTrue(csv, csv.contains("Попов Дмитрий;") && csv.contains(";5\r\n"))
    }

    @Test fun writesAiHomeworkIntoTheLesson() {
        openJournal()
        pickLesson(LocalDate.now())
        val lesson = vm.selectedLesson.value
        click("ДЗ с ИИ")
        // Types into the first text field of the dialog.
        ui.onAllNodes(hasSetTextAction())[0].performTextInput("упражнения 1–3")
        click("Составить")
        waitForAi("Записать в журнал")
        click("Записать в журнал")
        // The homework must reach the server's lesson and then the view model's copy of it, which
        // is checked next.
        waitWithClock { synchronized(state) { state.lessons[lesson]!!.homework }.startsWith("Повторить тему") }
        waitWithClock { vm.lessons.value.first { it.id == lesson }.homework.startsWith("Повторить тему") }

        click("OK")
        click("По-своему каждому")
        click("Составить")
        waitForAi("Васильева Елена")
        ui.onNode(hasScrollAction()).performScrollToNode(hasText("Раздать ученикам"))
        click("Раздать ученикам")
        // Individual homework is keyed by pairs whose first item is the lesson id; four entries
        // are counted for this lesson.
        waitWithClock { synchronized(state) { state.individualHomework.keys.count { it.first == lesson } } == 4 }
    }

    @Test fun uploadsListsOpensAndDeletesALessonFile() {
        openJournal()
        val lesson = vm.selectedLesson.value
        click("Файлы")
        waitFor("Файлов нет")
        click("Прикрепить файл")
        // The attach button started a picker for result; its intent is taken so the result below
        // can answer it.
        val pick = shadowOf(ui.activity).nextStartedActivityForResult.intent
        // Writes a real file under cacheDir/shared and passes a Uri that fileUri builds for it.
        val file = File(ui.activity.cacheDir, "shared/plan.txt").apply { parentFile!!.mkdirs(); writeText("План урока") }
        shadowOf(ui.activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(fileUri(ui.activity, file)))
        waitFor("plan.txt")
        // single() also fails if the lesson got more than one file on the server.
        assertEquals("План урока", synchronized(state) { state.files.values.single { it.lessonId == lesson }.bytes.decodeToString() })

        click("plan.txt")
        // Tapping the file must start an ACTION_VIEW intent for it.
        ui.waitUntil(15_000) { shadowOf(ui.activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }

        ui.onNode(hasContentDescription("Удалить файл")).performClick()
        waitFor("Файлов нет")
        assertTrue(synchronized(state) { state.files.values.none { it.lessonId == lesson } })
    }
}
