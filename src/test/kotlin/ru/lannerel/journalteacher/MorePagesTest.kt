/*
 * Tests the More pages as teacher and admin, checking what they show and what lands in
 * school.server.state, read under its lock. Because lazy lists compose only visible items, show
 * tries to scroll every scrollable container toward a text until it exists, and tap clicks its
 * first match. openMore and openFor log in, pass the security offer, optionally select a pair
 * through the view model, and open a More card. Some tests change server objects in place, before
 * the login or between steps, to set up a case. until moves the main looper's clock 200 ms per
 * check, for up to 60 s.
 */
package ru.lannerel.journalteacher

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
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
import ru.lannerel.journalteacher.stubs.Task
import ru.lannerel.journalteacher.stubs.changeCandidates
import ru.lannerel.journalteacher.stubs.conducted

/** More pages: photo check and checked works, KTP, materials, changes, week timetable and tasks (J13, J14, J23, J24, J30–J35). */
@Config(qualifiers = "w420dp-h1800dp")
class MorePagesTest : UiTest() {
    private val s get() = school.server.state

    /** Brings [text] on screen (lazy lists compose only what is visible), waiting for it to come. */
    private fun show(text: String, substring: Boolean = false) {
        ui.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            // Scrolling is tried on every scrollable node; runCatching drops the failure from the
            // containers that do not hold the text.
            ui.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { i ->
                runCatching { ui.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(hasText(text, substring)) }
            }
            // Done as soon as any node with the text exists, whether or not it is on screen.
            ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        }
        // Brings the first match into view; a failure, such as no scrollable parent, is ignored.
        runCatching { ui.onAllNodesWithText(text, substring)[0].performScrollTo() }
    }

    private fun tap(text: String, substring: Boolean = false) {
        show(text, substring)
        // When several nodes carry the text, the first in the tree is clicked.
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
        // Selects the pair on the UI thread before the page opens; the page's options are then
        // waited for on that pair.
        ui.runOnUiThread { vm.selectPair("1-1") }
        click("Ещё")
        tap("Проверить работу по фото")
        until { vm.checkOptions.value?.pair == "1-1" }
        // The first lesson of the options is the one later picked by its label and checked on the
        // server.
        val lesson = vm.checkOptions.value!!.lessons.first()
        tap("Ученик: выберите")
        tap("Смирнов Алексей")
        tap("Урок: без урока")
        tap(lesson.label)
        val png = File(ui.activity.cacheDir, "work.png")
        // Writes the bytes of the base64 literal into work.png, which the gallery answer below
        // points to.
        png.writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="))
        tap("Из галереи")
        val activity = shadowOf(ui.activity)
        // The gallery button started an activity for result; it must be GET_CONTENT, and it is
        // answered on the UI thread with the file's Uri.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        ui.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png))) }
        show("Фото выбрано")
        tap("Проверить")
        // The check is done when it is no longer busy and a result with a grade is present.
        until { !vm.checkBusy.value && vm.checkStatus.value?.result != null }
        val grade = vm.checkStatus.value!!.result!!.grade
        tap("Сохранить оценку")
        until { synchronized(s) { s.more.checks.values.any { it.studentId == 101L && it.grade == grade } } }
        // The saved grade also becomes a mark; the part after the last '/' is compared, so "5/4"
        // gives "4" and a plain "4" gives itself.
        assertEquals(grade, synchronized(s) { s.marks[lesson.id to 101L].orEmpty().split('/').last() })
        ui.onNodeWithContentDescription("Назад").performClick()
        tap("Проверенные работы")
        tap("Смирнов Алексей")
        tap("Удалить работу")
        // Deleting the one work empties the server's checks, and the list then shows its empty
        // text.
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
        // The delete button's content description carries the material's title.
        ui.onNodeWithContentDescription("Удалить материал Дроби: памятка").performClick()
        until { synchronized(s) { s.materials.values.none { it.title == "Дроби: памятка" } } }
    }

    @Test fun teacherIsReplacedOnALesson() {
        val lesson = synchronized(s) {
            // Picks today's first lesson, by number and then class name, that teacher 1 gives,
            // that is not conducted and that has no change yet; first() throws if none is left.
            s.lessons.values.filter { it.date == s.today() && it.teacherId == 1L && !s.conducted(it) && it.change.isBlank() }
                .sortedWith(compareBy({ it.num }, { s.classes[it.classId]?.name })).first()
        }
        // The first teacher that changeCandidates offers for that lesson is the one chosen in the
        // UI.
        val other = synchronized(s) { s.changeCandidates(lesson).first() }
        openMore("Замены и отмены")
        tap("Заменить")
        tap(other.name, substring = true)
        tap("Заменить учителя")
        // The server changes the same lesson object in place, so the captured reference shows the
        // new teacher and the change type.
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

    /**
     * Must follow the tap that starts the picker: it answers the last activity started for result
     * with the file's Uri.
     */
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
        // Three topics of 2, 3 and 2 hours, which add up to the 7 hours the page must report.
        csv.writeText("№;Тема;Часы\n1;Древний Египет;2\n2;Древняя Греция;3\n3;Древний Рим;2\n")
        tap("Загрузить файл")
        pickFile(csv)
        show("Файл: тем 3, 7 часов")
        tap("Добавить темы")
        show("3. Древний Рим")
        tap("Отправить завучу")
        // The plan that planOf(1, 3) returns must be under review and keep the hours in file
        // order.
        until { synchronized(s) { s.planOf(1, 3)?.let { it.status == "review" && it.topics.map { t -> t.hours } == listOf(2, 3, 2) } == true } }

        ui.onNodeWithContentDescription("Назад").performClick()
        tap("5А · Математика")
        tap("Внести изменения → новая редакция")
        show("черновик · редакция 2", substring = true)
        // Making changes to the approved plan yields a draft of version 2 with 12 topics.
        until { synchronized(s) { s.planOf(1, 1)!!.let { it.version == 2 && it.status == "draft" && it.topics.size == 12 } } }
    }

    @Test fun adminReturnsAPlanWithACommentThenApprovesIt() {
        // The plan is put under review before the admin logs in, so it is listed under "На
        // проверке".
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

        // Puts the returned plan back under review by hand and raises its revision before it is
        // approved.
        synchronized(s) { plan.status = "review"; plan.revision++ }
        ui.onNodeWithContentDescription("Назад").performClick()
        tap("6Б · Математика")
        tap("Утвердить")
        tap("Утвердить план")
        until { synchronized(s) { plan.status == "approved" } }
        val topics = plan.topics.map { it.id }.toSet()
        // Approval must link at least one lesson that lessonsOf(2, 1, null) returns to one of the
        // plan's topics.
        assertTrue(synchronized(s) { s.lessonsOf(2, 1, null).any { it.topicId in topics } })
    }

    /** The cards' titles as ModernMoreTasksItem and ModernMoreNewTaskItem give them. */
    private val tasksCard = "\u0421\u0431\u043E\u0440\u043D\u0438\u043A \u0437\u0430\u0434\u0430\u043D\u0438\u0439"
    private val newTaskCard = "\u0421\u043E\u0437\u0434\u0430\u0442\u044C \u0437\u0430\u0434\u0430\u043D\u0438\u0435"

    /**
     * Waits until more than n "Действия" buttons exist, then opens the nth; with the default 0
     * that is the first task's menu.
     */
    private fun taskMenu(n: Int = 0) {
        ui.waitUntil(30_000) { ui.onAllNodesWithContentDescription("Действия").fetchSemanticsNodes().size > n }
        ui.onAllNodesWithContentDescription("Действия")[n].performClick()
    }

    /**
     * Polls the server until a task matches, then returns the first match.
     */
    private fun savedTask(check: (Task) -> Boolean): Task {
        until { synchronized(s) { s.tasks.values.any(check) } }
        return synchronized(s) { s.tasks.values.first(check) }
    }

    /** Logs in, picks the class and subject, and opens the More card. */
    private fun openFor(pair: String, card: String, login: String = "teacher", password: String = "teacher123") {
        logIn(login, password)
        tap("Не сейчас")
        ui.runOnUiThread { vm.selectPair(pair) }
        click("Ещё")
        tap(card)
    }

    @Test fun libraryTaskIsCopiedToMineAndTheCopyDeleted() {
        openFor("1-2", tasksCard, "teacher2", "teacher234")
        show("Безударные гласные")
        taskMenu()
        tap("Копировать в «Мои»")
        until { vm.builderDraft.value?.title == "Безударные гласные (копия)" }
        show("КОНСТРУКТОР")
        // The copy must be stored as a task by author 3 with both questions.
        val copy = savedTask { it.title == "Безударные гласные (копия)" && it.authorId == 3L && it.questions.size == 2 }
        ui.onNodeWithContentDescription("Назад").performClick()
        tap(tasksCard)
        taskMenu()
        tap("Удалить")
        tap("Удалить")
        // The copy counts as deleted once its id is no longer a key of the server's tasks.
        until { synchronized(s) { copy.id !in s.tasks } }
    }

    @Test fun myTaskIsTakenOffTheClassThenIssuedAgainAndShownInResults() {
        openFor("1-1", tasksCard)
        taskMenu()
        tap("Снять с 5А · Математика")
        // Every issue of task 1 must be revoked on the server, and then on the view model's list
        // too.
        until { synchronized(s) { s.issues.values.filter { it.taskId == 1L }.all { it.revoked } } }
        until { vm.issues.value.none { it.task_id == 1L && !it.revoked } }
        taskMenu()
        tap("Назначить на 5А · Математика")
        tap("Выдать классу")
        // Issuing again must add an issue of task 1 that is not revoked.
        until { synchronized(s) { s.issues.values.any { it.taskId == 1L && !it.revoked } } }
        click("Результаты")
        waitFor("Обыкновенные дроби")
    }

    @Test fun aiVariantOfMyTaskIsSavedInItsGroup() {
        openFor("1-1", tasksCard)
        taskMenu()
        tap("Обновить через ИИ")
        tap("Составить вариант")
        until { vm.aiTaskDraft.value != null }
        tap("Открыть вариант в конструкторе")
        show("Вариант 2 составлен нейросетью", substring = true)
        // Its "multiple" and "yesno" questions are not the builder's kinds: the first press shows them.
        tap("Сохранить")
        show("Не заполнено вопросов: 2", substring = true)
        tap("Сохранить")
        // The variant is saved in group "v1" as variant "2" by author 1.
        savedTask { it.variantLabel == "2" && it.variantGroup == "v1" && it.authorId == 1L }
    }

    @Test fun taskGeneratedOnATopicIsSaved() {
        openFor("1-1", newTaskCard)
        type("Тема", "Проценты")
        tap("Сгенерировать 5 вопросов")
        until { vm.builderDraft.value != null }
        // The fifth question shows that all five generated questions reached the builder.
        show("Вопрос 5")
        tap("Сохранить")
        savedTask { it.topic == "Проценты" && it.questions.size == 5 }
    }

    @Test fun taskBuiltByHandShowsItsProblemThenIsSaved() {
        openFor("1-1", newTaskCard)
        tap("Открыть конструктор")
        type("Название", "Сложение")
        type("Текст вопроса", "2 + 2 = ?")
        type("Вариант 1", "4")
        type("Вариант 2", "5")
        // Toggle 0 marks option 0 of question 1 as right, and the copy carries that over to
        // question 2.
        ui.onAllNodes(isToggleable())[0].performClick()
        ui.onNodeWithContentDescription("Копировать вопрос 1").performClick()
        show("Вопрос 2")
        // Toggle 3 is switched off and then on again: while it is off, one question has no right
        // option and saving reports one unfilled question; once it is on, both end with option 0
        // right.
        ui.onAllNodes(isToggleable())[3].performClick()
        tap("Сохранить")
        show("Не заполнено вопросов: 1", substring = true)
        show("Отметьте правильный вариант")
        ui.onAllNodes(isToggleable())[3].performClick()
        tap("Сохранить")
        savedTask { it.title == "Сложение" && it.questions.size == 2 && it.questions.all { q -> q.right == listOf(0) } }
    }

    @Test fun draftLeftInTheBuilderIsResumedThenDiscarded() {
        openFor("1-1", newTaskCard)
        tap("Открыть конструктор")
        type("Название", "Черновик")
        // Leaving the builder keeps the draft, which "Продолжить" resumes with its title.
        ui.onNodeWithContentDescription("Назад").performClick()
        tap("Продолжить")
        show("Вопрос 1")
        assertEquals("Черновик", vm.builderDraft.value?.title)
        ui.onNodeWithContentDescription("Назад").performClick()
        tap("Удалить черновик")
        until { vm.builderDraft.value == null }
    }

    @Test fun taskIsMadeFromText() {
        openFor("1-1", newTaskCard)
        type("Текст задания", "Столица России?\n+ Москва\n- Казань")
        tap("Распознать")
        show("Распознано из текста", substring = true)
        tap("Сохранить")
        // The "+" and "-" lines become the single question's options in order, without their
        // leading signs.
        savedTask { it.questions.singleOrNull()?.options == listOf("Москва", "Казань") }
    }

}
