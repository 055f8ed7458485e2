/*
 * Hosts the teacher's journal tab: a card of selectors above the marks list, plus three subpages
 * chosen by a page string. The selected pair, period and lesson live in the view model and are
 * read as flows, while the page string, the view mode and the three dialog flags are local. The
 * selectors card scrolls inside the list while the list is at its top and is pinned above it once
 * scrolled. The dialogs at the end act on the currently selected lesson.
 */
package ru.lannerel.journalteacher

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.LessonEntity

/** The teacher's Journal tab: selectors, marks, and the pages "report", "aihw" and "files". */
@Composable
fun JournalScreen(vm: MainViewModel) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // "report", "aihw" and "files" open subpages; any other value shows the journal.
    val page = remember { mutableStateOf("journal") }
    val view = remember { mutableStateOf(vm.repo.prefs.journalView) }
    val pairs = vm.pairs.collectAsState()
    val periods = vm.periods.collectAsState()
    val lessons = vm.lessons.collectAsState()
    val selectedPeriod = vm.selectedPeriod.collectAsState()
    val selectedPair by vm.selectedPair.collectAsState()
    val selectedLesson by vm.selectedLesson.collectAsState()
    val editLesson = remember { mutableStateOf(false) }
    val markAllOpen = remember { mutableStateOf(false) }
    val deleteLessonConfirm = remember { mutableStateOf(false) }
    // True while the first list item, the full selectors card, is visible. derivedStateOf
    // recomposes readers only when this flips, not on every scroll offset.
    val expanded by remember { derivedStateOf { listState.firstVisibleItemIndex == 0 } }
    val lesson = lessons.value.firstOrNull { it.id == selectedLesson }
    val pair = pairs.value.firstOrNull { it.key == selectedPair }
    val pairText = pair?.let { "${it.className} · ${it.subjectName}" } ?: "не выбран"

    // A lesson of another pair or period (or none) gives way to today's or the latest one.
    LaunchedEffect(lessons.value) {
        // Runs each time the lesson list changes. If the selected id is not among the new lessons,
        // the view model picks a current one.
        if (lessons.value.none { it.id == vm.selectedLesson.value }) vm.ensureCurrentLesson()
    }
    // Active only on a subpage, so back there returns to the journal, and back on the journal goes
    // to the host.
    BackHandler(page.value != "journal") { page.value = "journal" }
    val back = { page.value = "journal" }

    when {
        page.value == "report" -> ReportPage(vm, periods, back)
        // The lesson pages need a selected lesson. Without one, the journal view shows, while page
        // keeps its value.
        page.value == "aihw" && lesson != null -> AiHomeworkPage(vm, lesson, pairText, back)
        page.value == "files" && lesson != null -> LessonFilesPage(vm, lesson, pairText, back)
        else -> Column(Modifier.fillMaxSize()) {
            // The full card scrolls with the list as its first item; once it has gone, the collapsed one
            // stays above the list, so the list's height changes only as the full card leaves or comes back.
            val selectors: @Composable (Boolean) -> Unit = { full ->
                SelectorsCardContent(
                    vm, scope, listState, page, view, full, pairs, periods, lessons, selectedPeriod,
                    pairText, lesson, editLesson, markAllOpen, deleteLessonConfirm,
                )
            }
            if (!expanded) selectors(false)
            MarksContent(vm, listState, view.value, lesson) { selectors(true) }
        }
    }

    if (markAllOpen.value) MarkAllDialog({ markAllOpen.value = false }) { vm.markAllEmpty(it) }
    // join waits for the save job, so refresh runs only once that job has finished, whether it
    // succeeded or failed.
    if (editLesson.value && lesson != null) EditLessonDialog(lesson, { editLesson.value = false }) { topic, homework ->
        // The journal keeps lessons from the server, so it is reloaded once the lesson is saved.
        scope.launch { vm.saveLessonDetails(lesson.id, topic, homework).join(); vm.refresh() }
    }
    // The dialog closes before the delete, which receives the lesson's id, pair key and date.
    if (deleteLessonConfirm.value && lesson != null) AlertDialog(
        onDismissRequest = { deleteLessonConfirm.value = false },
        title = { Text("Удалить урок?") },
        text = { Text("${lessonLabel(lesson)}. Отметки за этот урок тоже удалятся.") },
        confirmButton = {
            TextButton({ deleteLessonConfirm.value = false; vm.deleteLesson(lesson.id, lesson.pairKey, lesson.date) }) { Text("Удалить") }
        },
        dismissButton = { TextButton({ deleteLessonConfirm.value = false }) { Text("Отмена") } },
    )
}

@Composable
private fun EditLessonDialog(lesson: LessonEntity, onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    // Remembered without a key, so the fields take the lesson's text when the dialog enters
    // composition. The dialog leaves composition on close, so each opening starts from the saved
    // values.
    val topic = remember { mutableStateOf(lesson.topic) }
    val homework = remember { mutableStateOf(lesson.homework) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(lessonLabel(lesson)) },
        text = {
            Column {
                // Input is cut to 500 characters for the topic and 2000 for the homework as it is
                // typed. Both are trimmed on save, which runs after the dialog is dismissed.
                OutlinedTextField(topic.value, { topic.value = it.take(500) }, Modifier.fillMaxWidth(), label = { Text("Тема") })
                OutlinedTextField(homework.value, { homework.value = it.take(2000) }, Modifier.fillMaxWidth(), label = { Text("Домашнее задание") })
            }
        },
        confirmButton = { TextButton({ onDismiss(); onSave(topic.value.trim(), homework.value.trim()) }) { Text("Сохранить") } },
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
    )
}
