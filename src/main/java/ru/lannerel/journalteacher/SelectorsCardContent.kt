package ru.lannerel.journalteacher

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import ru.lannerel.journalteacher.data.LessonEntity
import ru.lannerel.journalteacher.data.PairEntity
import ru.lannerel.journalteacher.data.PeriodEntity

/**
 * Binds the selectors card to the view model. Choosing a pair also calls showSelectors with
 * listState on scope.
 */
@Composable
private fun SelectorsCardContent(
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
    // The arguments are positional, so their order must match JournalSelectorsCard's parameters.
    // The last one passes the inverse of expanded.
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

private fun selectView(
    vm: MainViewModel,
    view: MutableState<String>,
    it: String
) {
    // Updates the visible view first, then writes the same value to prefs.
    view.value = it
    vm.repo.prefs.setJournalView(it)
}
