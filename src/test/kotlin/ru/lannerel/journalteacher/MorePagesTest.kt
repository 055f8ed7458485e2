package ru.lannerel.journalteacher

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import java.time.Duration
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.lannerel.journalteacher.stubs.changeCandidates
import ru.lannerel.journalteacher.stubs.conducted

/** More pages: photo check and checked works, KTP, materials, changes, week timetable (J13, J14, J23, J24, J30, J31, J32). */
@Config(qualifiers = "w420dp-h1800dp")
class MorePagesTest : UiTest() {
    private val s get() = school.server.state

    /** Brings [text] on screen (lazy lists compose only what is visible), waiting for it to come. */
    private fun show(text: String, substring: Boolean = false) {
        ui.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            ui.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { i ->
                runCatching { ui.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(hasText(text, substring)) }
            }
            ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        }
        runCatching { ui.onAllNodesWithText(text, substring)[0].performScrollTo() }
    }

    private fun tap(text: String, substring: Boolean = false) {
        show(text, substring)
        ui.onAllNodesWithText(text, substring)[0].performClick()
    }

    private fun until(check: () -> Boolean) =
        ui.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); check() }

    /** Logs in as teacher and passes the security offer. */
    private fun logInAsTeacher() {
        logIn("teacher", "teacher123")
        tap("Не сейчас")
    }

    private fun openMore(card: String) {
        logInAsTeacher()
        click("Ещё")
        tap(card)
    }

    @Test fun pickedPhotoIsCheckedSavedListedAndDeleted() {
        logInAsTeacher()
        ui.runOnUiThread { vm.selectPair("1-1") }
        click("Ещё")
        tap("Проверить работу по фото")
        until { vm.checkOptions.value?.pair == "1-1" }
        val lesson = vm.checkOptions.value!!.lessons.first()
        tap("Ученик: выберите")
        tap("Смирнов Алексей")
        tap("Урок: без урока")
        tap(lesson.label)
        val png = File(ui.activity.cacheDir, "work.png")
        png.writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="))
        tap("Из галереи")
        val activity = shadowOf(ui.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        ui.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png))) }
        show("Фото выбрано")
        tap("Проверить")
        until { !vm.checkBusy.value && vm.checkStatus.value?.result != null }
        val grade = vm.checkStatus.value!!.result!!.grade
        tap("Сохранить оценку")
        until { synchronized(s) { s.more.checks.values.any { it.studentId == 101L && it.grade == grade } } }
        assertEquals(grade, synchronized(s) { s.marks[lesson.id to 101L].orEmpty().split('/').last() })
        ui.onNodeWithContentDescription("Назад").performClick()
        tap("Проверенные работы")
        tap("Смирнов Алексей")
        tap("Удалить работу")
        until { synchronized(s) { s.more.checks.isEmpty() } }
        show("Проверенных работ нет")
    }

    @Test fun materialIsAddedAndDeleted() {
        openMore("Учебные материалы")
        show("Название")
        type("Название", "Дроби: памятка")
        type("Текст материала", "Числитель сверху, знаменатель снизу.")
        tap("Сохранить материал")
        until { synchronized(s) { s.materials.values.any { it.title == "Дроби: памятка" } } }
        show("Дроби: памятка")
        ui.onNodeWithContentDescription("Удалить материал Дроби: памятка").performClick()
        until { synchronized(s) { s.materials.values.none { it.title == "Дроби: памятка" } } }
    }

    @Test fun teacherIsReplacedOnALesson() {
        val lesson = synchronized(s) {
            s.lessons.values.filter { it.date == s.today() && it.teacherId == 1L && !s.conducted(it) && it.change.isBlank() }
                .sortedWith(compareBy({ it.num }, { s.classes[it.classId]?.name })).first()
        }
        val other = synchronized(s) { s.changeCandidates(lesson).first() }
        openMore("Замены и отмены")
        tap("Заменить")
        tap(other.name, substring = true)
        tap("Заменить учителя")
        until { synchronized(s) { lesson.change == "Замена" && lesson.teacherId == other.id } }
        show("${other.name} вместо", substring = true)
    }

    @Test fun weekOfTheSeededClassIsShown() {
        openMore("Расписание недели")
        show("Расписание: мои уроки")
        tap("Расписание: мои уроки")
        tap("Класс 5А")
        show("Расписание: класс 5А")
        show("5А · Русский язык")
    }

    /** The KTP card's title as ModernMoreKtpItem gives it (for a teacher; an admin's begins with it). */
    private val ktpCard = "\u041a\u0422\u041f"

    private fun pickFile(file: File) {
        val activity = shadowOf(ui.activity)
        val request = activity.nextStartedActivityForResult
        ui.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    }

    @Test fun teacherCreatesAPlanFromAFileSubmitsItAndStartsANewEditionOfTheApproved() {
        openMore(ktpCard)
        tap("Создать")
        show("Новая тема")
        val csv = File(ui.activity.cacheDir, "plan.csv")
        csv.writeText("№;Тема;Часы\n1;Древний Египет;2\n2;Древняя Греция;3\n3;Древний Рим;2\n")
        tap("Загрузить файл")
        pickFile(csv)
        show("Файл: тем 3, 7 часов")
        tap("Добавить темы")
        show("3. Древний Рим")
        tap("Отправить завучу")
        until { synchronized(s) { s.planOf(1, 3)?.let { it.status == "review" && it.topics.map { t -> t.hours } == listOf(2, 3, 2) } == true } }

        ui.onNodeWithContentDescription("Назад").performClick()
        tap("5А · Математика")
        tap("Внести изменения → новая редакция")
        show("черновик · редакция 2", substring = true)
        until { synchronized(s) { s.planOf(1, 1)!!.let { it.version == 2 && it.status == "draft" && it.topics.size == 12 } } }
    }

    @Test fun adminReturnsAPlanWithACommentThenApprovesIt() {
        val plan = synchronized(s) { s.planOf(2, 1)!!.also { it.status = "review" } }
        logIn("admin", "admin123")
        tap("Не сейчас")
        click("Инструменты")
        tap(ktpCard, substring = true)
        tap("На проверке")
        tap("6Б · Математика")
        tap("Вернуть")
        type("Что исправить", "Добавьте контрольную работу")
        tap("Вернуть учителю")
        until { synchronized(s) { plan.status == "returned" && plan.comment == "Добавьте контрольную работу" } }
        show("Замечание: Добавьте контрольную работу")

        synchronized(s) { plan.status = "review"; plan.revision++ }
        ui.onNodeWithContentDescription("Назад").performClick()
        tap("6Б · Математика")
        tap("Утвердить")
        tap("Утвердить план")
        until { synchronized(s) { plan.status == "approved" } }
        val topics = plan.topics.map { it.id }.toSet()
        assertTrue(synchronized(s) { s.lessonsOf(2, 1, null).any { it.topicId in topics } })
    }
}
