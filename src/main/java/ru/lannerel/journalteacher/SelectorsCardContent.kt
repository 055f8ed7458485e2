/*
 * Builds the journal's selectors card. SelectorsCardContent reads the view-model and screen state
 * and hands it, with callbacks, to JournalSelectorsCard, which draws the pair, period and lesson
 * selectors and an action row. Actions either call the view model, set a dialog flag, or switch
 * the page string to "report", "aihw" or "files". Picking a pair also scrolls the list to its top,
 * and the view mode is written both to screen state and to preferences.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.LessonEntity
import ru.lannerel.journalteacher.data.PairEntity
import ru.lannerel.journalteacher.data.PeriodEntity

@Composable
internal fun SelectorsCardContent(
    vm: MainViewModel,
    scope: CoroutineScope,
    listState: LazyListState,
    page: MutableState<String>,
    view: MutableState<String>,
    expanded: Boolean,
    pairs: State<List<PairEntity>>,
    periods: State<List<PeriodEntity>>,
    lessons: State<List<LessonEntity>>,
    selectedPeriod: State<Long>,
    selectedPairText: String,
    lesson: LessonEntity?,
    editLesson: MutableState<Boolean>,
    markAllOpen: MutableState<Boolean>,
    deleteLessonConfirm: MutableState<Boolean>
) {
    // Arguments are positional, so their order must follow JournalSelectorsCard's parameters;
    // several are () -> Unit and would swap silently if reordered. The last one turns expanded
    // into collapsed.
    JournalSelectorsCard(
        pairs.value,
        periods.value,
        lessons.value,
        lesson,
        selectedPairText,
        selectedPeriod.value,
        view.value,
        { id -> vm.selectPair(id); scope.showSelectors(listState) },
        vm::selectPeriod,
        vm::selectLesson,
        { editLesson.value = true },
        { selectView(vm, view, it) },
        { vm.loadReport(); page.value = "report" },
        { markAllOpen.value = true },
        { page.value = "aihw" },
        { page.value = "files" },
        { deleteLessonConfirm.value = true },
        !expanded
    )
}

/**
 * Applies a chosen view mode ("list" or "grid" from the chips) to the screen state and also stores
 * it in the repository's preferences.
 */
private fun selectView(
    vm: MainViewModel,
    view: MutableState<String>,
    it: String
) {
    view.value = it
    vm.repo.prefs.journalView = it
}

/** Scrolls the journal list back to its top, where the selectors card shows in full. */
internal fun CoroutineScope.showSelectors(listState: LazyListState) {
    // animateScrollToItem suspends, so it runs in a new coroutine and this call returns before the
    // scroll ends.
    launch { listState.animateScrollToItem(0) }
}

/** A lesson in the selectors: "12 мая · тема". */
internal fun lessonLabel(l: LessonEntity): String =
    (parseDate(l.date)?.format(DateTimeFormatter.ofPattern("d MMMM, EE", RU)) ?: l.date) +
        l.topic.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()

/** Pair, period and lesson choice with the journal's actions; collapsed keeps only pair and lesson. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun JournalSelectorsCard(
    pairs: List<PairEntity>,
    periods: List<PeriodEntity>,
    lessons: List<LessonEntity>,
    lesson: LessonEntity?,
    selectedPairText: String,
    selectedPeriod: Long,
    view: String,
    onPair: (String) -> Unit,
    onPeriod: (Long) -> Unit,
    onLesson: (Long) -> Unit,
    onEditLesson: () -> Unit,
    onView: (String) -> Unit,
    onReport: () -> Unit,
    onMarkAll: () -> Unit,
    onAiHw: () -> Unit,
    onFiles: () -> Unit,
    onDeleteLesson: () -> Unit,
    collapsed: Boolean,
) {
    SectionCard(Modifier.fillMaxWidth().padding(12.dp, 8.dp)) {
        // Option keys are pair keys, labelled "class · subject"; the chosen key goes to onPair as
        // is.
        SimpleSelector("Класс", selectedPairText, pairs.map { it.key to "${it.className} · ${it.subjectName}" }, onPair)
        // Hidden when collapsed; the label is empty when no period's id equals selectedPeriod.
        if (!collapsed) SimpleSelector(
            "Период",
            periods.firstOrNull { it.id == selectedPeriod }?.name.orEmpty(),
            periods.map { it.id.toString() to it.name },
        ) { onPeriod(it.toLong()) }
        // Lesson ids travel as strings and are parsed back with toLong; with no lesson the label
        // reads "нет".
        SimpleSelector("Урок", lesson?.let(::lessonLabel) ?: "нет", lessons.map { it.id.toString() to lessonLabel(it) }) {
            onLesson(it.toLong())
        }
        // A collapsed card ends here, skipping the homework line and the action row.
        if (collapsed) return@SectionCard
        // Homework shows only for a selected lesson whose homework is not blank.
        if (lesson != null && lesson.homework.isNotBlank()) {
            Text("ДЗ: ${lesson.homework}", color = ink2, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip is marked by comparing view to "list" or "grid"; any other view string marks
            // neither.
            Chip("Список", view == "list", true) { onView("list") }
            Chip("Сетка", view == "grid", true) { onView("grid") }
            TextButton(onReport) { Text("Итоговые") }
            // This and the following buttons need a selected lesson and are disabled without one;
            // only the report button works with no lesson.
            TextButton(onEditLesson, enabled = lesson != null) { Text("Тема и ДЗ") }
            TextButton(onMarkAll, enabled = lesson != null) { Text("Всем без отметки") }
            TextButton(onAiHw, enabled = lesson != null) { Text("ДЗ с ИИ") }
            TextButton(onFiles, enabled = lesson != null) { Text("Файлы") }
            TextButton(onDeleteLesson, enabled = lesson != null) { Text("Удалить урок", color = bad) }
        }
    }
}
