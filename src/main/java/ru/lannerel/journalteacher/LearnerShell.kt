/*
 * Builds the learner's side of the app: a bottom-navigation shell with day, marks, tasks and
 * profile tabs, plus a full-screen page for taking a work. The shell reads the view model's state
 * flows (diary, news, issues, the open work and its result). Taps write back into local Compose
 * state or call the view model. While a work or its result is set, the shell draws only that page,
 * so the tabs reappear once the view model clears both. The day tab opens bottom sheets through a
 * shared SheetHostState. It does this by setting small state values that LaunchedEffect blocks
 * turn into `sheets.open` calls.
 */
package ru.lannerel.journalteacher

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Assignment
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Grade
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.LocalDate
import ru.lannerel.journalteacher.data.DiaryExtraResponse
import ru.lannerel.journalteacher.data.DiaryLessonDto
import ru.lannerel.journalteacher.data.DiaryResponse
import ru.lannerel.journalteacher.data.LearnerWorkDto
import ru.lannerel.journalteacher.data.LearnerWorkQuestionDto
import ru.lannerel.journalteacher.data.LearnerWorkResultDto
import ru.lannerel.journalteacher.data.NewsDto

/**
 * Used both for the top bar heading and for each navigation item's label, so the two always match.
 */
private fun LearnerTab.title(): String = when (this) {
    LearnerTab.DAY -> "Мой день"
    LearnerTab.MARKS -> "Оценки"
    LearnerTab.TASKS -> "Задания"
    LearnerTab.PROFILE -> "Профиль"
}

/** Learners' shell: my day, marks, tasks and profile; an open work covers the tabs until it is closed. */
@Composable
fun LearnerShell(vm: MainViewModel, activity: MainActivity?) {
    // The chosen tab is kept with rememberSaveable, so it survives configuration changes. The
    // sheet host is only remembered, so it does not.
    val tab = rememberSaveable { mutableStateOf(LearnerTab.DAY) }
    val sheets = remember { SheetHostState() }
    val work = vm.learnerWork.collectAsState()
    val result = vm.learnerWorkResult.collectAsState()
    val w = work.value
    // Either value alone is enough to hide the tabs. After submission the result can be shown even
    // when `w` is null. The early return also skips the SheetHost below.
    if (w != null || result.value != null) {
        LearnerWorkPage(vm, w, result.value)
        return
    }
    // The Box lets SheetHost, composed after the Scaffold, draw on top of the bars and the tab
    // content.
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                Row(Modifier.fillMaxWidth().background(deep).padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text(tab.value.title(), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            },
            bottomBar = {
                NavigationBar {
                    // One item per enum entry, in declaration order. The icon `when` must cover
                    // every entry, so adding a tab forces an icon choice here.
                    for (t in LearnerTab.entries) {
                        NavigationBarItem(
                            selected = tab.value == t,
                            onClick = { tab.value = t },
                            icon = {
                                Icon(when (t) {
                                    LearnerTab.DAY -> Icons.Outlined.WbSunny
                                    LearnerTab.MARKS -> Icons.Outlined.Grade
                                    LearnerTab.TASKS -> Icons.AutoMirrored.Outlined.Assignment
                                    LearnerTab.PROFILE -> Icons.Outlined.Person
                                }, contentDescription = null)
                            },
                            label = { Text(t.title()) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.padding(padding).fillMaxSize().background(surface2)) {
                // Only the selected tab is in composition. State remembered inside a tab is
                // dropped when another tab is chosen, such as the day tab's picked date, loaded
                // files or expanded subjects.
                when (tab.value) {
                    LearnerTab.DAY -> LearnerDayTab(vm, activity, sheets)
                    LearnerTab.MARKS -> LearnerMarksTab(vm)
                    LearnerTab.TASKS -> LearnerTasksTab(vm)
                    LearnerTab.PROFILE -> LearnerProfileTab(vm)
                }
            }
        }
        SheetHost(sheets)
    }
}

/** One lesson of the day: number, subject, topic, homework, attachments and whether the homework is done. */
@Composable
fun DayLessonCard(number: Int, lesson: DiaryLessonDto, attachments: Int, isDone: Boolean, onOpen: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).clickable(onClick = onOpen).padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "$number урок · ${lesson.subject_name}", Modifier.weight(1f),
                color = ink, fontWeight = FontWeight.Bold,
            )
            // The mark pill appears only when the lesson has a non-blank mark.
            if (lesson.mark.isNotBlank()) MarkPill(lesson.mark, false)
        }
        // Time and room are joined with " · ", and a blank room is dropped. If both are missing,
        // the whole line is left out. For example, time "08:30" with room "12" reads "08:30 · каб.
        // 12".
        listOfNotNull(lesson.time, lesson.room?.takeIf { it.isNotBlank() }?.let { "каб. $it" }).takeIf { it.isNotEmpty() }?.let {
            Text(it.joinToString(" · "), color = ink3, fontSize = 11.sp)
        }
        if (!lesson.change.isNullOrBlank()) Text(lesson.change, color = warn, fontSize = 12.sp)
        Text(lesson.topic.ifBlank { "Тема не указана" }, color = ink2, fontSize = 13.sp)
        // Class and individual homework are joined on separate lines, skipping blanks. With both
        // blank, no homework line is drawn.
        val hw = listOf(lesson.homework, lesson.individual_homework).filter { it.isNotBlank() }.joinToString("\n")
        if (hw.isNotBlank()) {
            // Done homework is drawn in the lighter ink3 colour instead of ink.
            Text("ДЗ: $hw", color = if (isDone) ink3 else ink, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (attachments > 0) {
                Icon(Icons.Outlined.AttachFile, null, Modifier.size(14.dp), tint = deep3)
                Text("Файлов: $attachments", color = deep3, fontSize = 11.sp)
            }
            if (isDone) {
                // The spacer is added only when the file count and the done mark share the row.
                if (attachments > 0) Text("  ", fontSize = 11.sp)
                Icon(Icons.Outlined.CheckCircle, null, Modifier.size(14.dp), tint = good)
                Text("ДЗ сделано", color = good, fontSize = 11.sp)
            }
        }
    }
}

/**
 * The learner's day: a date switcher, the week schedule link, that date's lessons, the checked
 * works for those lessons, then school news. Sheets for a lesson, the week or a checked work are
 * opened by setting `openLesson`, `showWeek` or `openCheck`. Each has a LaunchedEffect keyed on
 * it, and each sheet's dismiss resets the value, so the same item can be opened again.
 */
@Composable
private fun LearnerDayTab(vm: MainViewModel, activity: MainActivity?, sheets: SheetHostState) {
    val diary = vm.diary.collectAsState()
    val news = vm.news.collectAsState()
    // The date is held as an ISO string so it can be saved. It is looked up directly in `byDate`,
    // whose keys are the lessons' `date` strings, so both must use the same `yyyy-MM-dd` form.
    val selected = rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    val extra = remember { mutableStateOf<DiaryExtraResponse?>(null) }
    // The done set is reread from prefs whenever the diary's student id changes. It is passed by
    // reference to the cards and the lesson sheet, so a tick in the sheet updates the card.
    val done = remember(diary.value?.student?.id) { mutableStateOf(vm.repo.prefs.homeworkDone) }
    val openLesson = remember { mutableStateOf<DiaryLessonDto?>(null) }
    val showWeek = remember { mutableStateOf(false) }
    // Zero means no checked work is open. Any other value is the id to load.
    val openCheck = remember { mutableLongStateOf(0L) }
    val newsToDelete = remember { mutableStateOf<NewsDto?>(null) }
    // The diary, issues and news are loaded by the view model after login; the lessons' files and checks here.
    LaunchedEffect(diary.value?.student?.id) { vm.launchApi(block = { vm.repo.diaryExtra() }, onOk = { extra.value = it }) }
    // Grouping is redone only when a new diary object arrives, not on every date change.
    val byDate = remember(diary.value) { diary.value?.lessons.orEmpty().groupBy { it.date } }
    // Lessons without a number sort as 0, so they come before lesson 1.
    val day = byDate[selected.value].orEmpty().sortedBy { it.num ?: 0 }
    LaunchedEffect(openLesson.value) {
        // A null value means the sheet was just dismissed, so nothing is opened.
        val l = openLesson.value ?: return@LaunchedEffect
        sheets.open(l.subject_name, onDismiss = { openLesson.value = null }) { LessonSheetContent(vm, activity, l, extra, done) }
    }
    LaunchedEffect(showWeek.value) {
        if (!showWeek.value) return@LaunchedEffect
        sheets.open("Расписание на неделю", onDismiss = { showWeek.value = false }) { WeekContent(diary.value, selected.value) }
    }
    // Keyed on the id: tapping a different check reloads. On an error the id resets to 0, so
    // tapping the same check later retries.
    LaunchedEffect(openCheck.longValue) {
        val id = openCheck.longValue
        if (id == 0L) return@LaunchedEffect
        vm.launchApi(block = { vm.repo.checkView(id) }, onError = { openCheck.longValue = 0L }, onOk = { c ->
            sheets.open(c.name ?: "Проверенная работа", onDismiss = { openCheck.longValue = 0L }) {
                if (!c.grade.isNullOrBlank()) Text("Отметка: ${c.grade}", color = ink, fontWeight = FontWeight.Bold)
                if (!c.comment.isNullOrBlank()) Text(c.comment, color = ink2, fontSize = 13.sp)
                // One line per error, as "was → should why". The trim drops the trailing space
                // when `why` is missing.
                c.errors.orEmpty().forEach { e -> Text("• ${e.was.orEmpty()} → ${e.should.orEmpty()} ${e.why.orEmpty()}".trim(), color = bad, fontSize = 12.sp) }
                if (!c.text.isNullOrBlank()) Text(c.text, color = ink2, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }
        })
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An unparseable saved date falls back to today. The arrows step one day from the
                // parsed date and store it back as ISO text.
                val d = parseDate(selected.value) ?: LocalDate.now()
                IconButton(onClick = { selected.value = d.minusDays(1).toString() }) { Icon(Icons.Outlined.ChevronLeft, "Предыдущий день", tint = deep) }
                Text(fullDay(d), Modifier.weight(1f), color = deep, fontWeight = FontWeight.Bold)
                IconButton(onClick = { selected.value = d.plusDays(1).toString() }) { Icon(Icons.Outlined.ChevronRight, "Следующий день", tint = deep) }
            }
        }
        item { with(LearnerMyDayWeekItem(showWeek)) { invoke() } }
        // The free-day item is shown only once the diary has loaded, so an empty list while
        // loading is not reported as a free day.
        if (diary.value != null && day.isEmpty()) item { FreeDayItem(byDate, selected.value, selected)(this) }
        // Lesson ids are the item keys and must be unique within the list. The index `i` gives the
        // card its lesson number.
        itemsIndexed(day, key = { _, l -> l.lesson_id }) { i, l -> DayLessonItem(l, i, extra, done, openLesson)(this) }
        val ids = day.map { it.lesson_id }.toSet()
        // Only checks tied to a lesson of the selected day are listed. A check whose lesson_id
        // matches no lesson shown here is hidden.
        val checks = extra.value?.checks.orEmpty().filter { it.lesson_id in ids }
        if (checks.isNotEmpty()) item { Text("Проверенные работы", color = deep, fontWeight = FontWeight.Bold) }
        // The "check" prefix keeps these keys apart from the lesson ids and the "news"-prefixed
        // keys in the same LazyColumn.
        items(checks, key = { "check" + it.id }) { c ->
            AppCard {
                Row(Modifier.fillMaxWidth().clickable(onClick = CheckOpenAction(c, openCheck)), verticalAlignment = Alignment.CenterVertically) {
                    Text(c.subject_name.orEmpty().ifBlank { "Работа" }, Modifier.weight(1f), color = ink, fontWeight = FontWeight.SemiBold)
                    if (!c.grade.isNullOrBlank()) MarkPill(c.grade, false)
                }
            }
        }
        // News is appended after the checks, at the end of the same list.
        schoolNews(news.value, newsToDelete)
    }
}

/** The school's news, read-only: the learner's day and the teacher's Today tab. */
internal fun LazyListScope.schoolNews(news: List<NewsDto>, newsToDelete: MutableState<NewsDto?>) {
    // The heading is added only when there is at least one news item. An empty list adds nothing
    // at all.
    if (news.isNotEmpty()) item { Text("Новости школы", color = deep, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp)) }
    // Keys are prefixed with "news" so they cannot clash with other keys in the caller's
    // LazyColumn.
    items(news, key = { "news" + it.id }) { n -> AppCard { NewsItemContent(n, false, newsToDelete) } }
}

/** The lesson sheet: topic, homework (ticked done here, kept per user), the mark and the lesson's files. */
@Composable
private fun ColumnScope.LessonSheetContent(
    vm: MainViewModel,
    activity: MainActivity?,
    l: DiaryLessonDto,
    extra: MutableState<DiaryExtraResponse?>,
    done: MutableState<Set<String>>,
) {
    // The lesson id as text is the key both into the done set and into the files map from `extra`.
    val k = l.lesson_id.toString()
    // An unparseable date is shown as its raw text.
    Text(parseDate(l.date)?.let { fullDay(it) } ?: l.date, color = ink3, fontSize = 12.sp)
    Text("Тема: ${l.topic.ifBlank { "—" }}", color = ink, modifier = Modifier.padding(top = 6.dp))
    Text("Домашнее задание: ${l.homework.ifBlank { "—" }}", color = ink, modifier = Modifier.padding(top = 6.dp))
    if (l.individual_homework.isNotBlank()) Text("Личное задание: ${l.individual_homework}", color = ink, modifier = Modifier.padding(top = 6.dp))
    if (l.mark.isNotBlank()) Text("Отметка: ${l.mark}", color = ink, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
    Row(
        Modifier.fillMaxWidth().clickable {
            // Each tap toggles this lesson's id in the set and writes the whole set back to prefs
            // right away. No separate save step exists.
            done.value = if (k in done.value) done.value - k else done.value + k
            vm.repo.prefs.homeworkDone = done.value
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox takes no clicks of its own (`onCheckedChange = null`), so the row's
        // clickable is the single toggle and a tap cannot flip it twice.
        Checkbox(checked = k in done.value, onCheckedChange = null)
        Text("Домашнее задание сделано", color = ink2)
    }
    // No files are shown when `extra` has not loaded yet or the lesson id has no entry.
    val files = extra.value?.files?.get(k).orEmpty()
    if (files.isNotEmpty()) Text("Файлы урока", color = deep, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
    files.forEach { f ->
        TextButton(onClick = {
            vm.launchApi(block = { vm.repo.downloadLessonFile(f.id, f.name.orEmpty()) }, onOk = { file ->
                runCatching { activity?.let { openFile(it, file) } }.onFailure { vm.toast("Нет приложения, чтобы открыть файл") }
            })
        }) { Text("${f.name.orEmpty()} ${f.size_text.orEmpty()}".trim()) }
    }
}

/** The week of [iso] from the diary: lessons per day with time, room and changes. */
@Composable
private fun ColumnScope.WeekContent(diary: DiaryResponse?, iso: String) {
    // `with(MONDAY)` moves back to the Monday of the same week: a Wednesday goes back two days, a
    // Sunday back six.
    val monday = (parseDate(iso) ?: LocalDate.now()).with(DayOfWeek.MONDAY)
    for (i in 0L until 7L) {
        val d = monday.plusDays(i)
        // The whole diary is filtered once per weekday, and lessons are ordered by number with
        // null as 0.
        val ls = diary?.lessons.orEmpty().filter { it.date == d.toString() }.sortedBy { it.num ?: 0 }
        // Days without lessons get no heading at all.
        if (ls.isEmpty()) continue
        Text(fullDay(d), color = deep, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
        ls.forEach { l ->
            Text(
                listOfNotNull("${l.num ?: ""}.", l.time, l.subject_name, l.room?.takeIf { it.isNotBlank() }?.let { "каб. $it" }).joinToString(" "),
                color = ink2, fontSize = 13.sp,
            )
            if (!l.change.isNullOrBlank()) Text(l.change, color = warn, fontSize = 12.sp)
        }
    }
}

/**
 * Per-subject summaries and their marks. Each card toggles open on tap to show the subject's
 * marked lessons.
 */
@Composable
private fun LearnerMarksTab(vm: MainViewModel) {
    val diary = vm.diary.collectAsState()
    val summaries = remember(diary.value) {
        val d = diary.value
        // Subjects come from finals first, then from lessons. `distinctBy` keeps the first pair
        // for each id, so a final's subject name and order win over a lesson's.
        val lessons = d?.lessons.orEmpty()
        (d?.finals.orEmpty().map { it.subject_id to it.subject_name } + lessons.map { it.subject_id to it.subject_name })
            .distinctBy { it.first }
            .map { (id, name) ->
                val ls = lessons.filter { it.subject_id == id && it.mark.isNotBlank() }
                // Compound marks are split on '/'. For example, marks "5/4", "3" and "н" give
                // pieces 5, 4, 3 and н: numbers 5, 4 and 3 average 4.00, and one "н" piece is
                // counted. Pieces that are neither numbers nor "н" are ignored.
                val pieces = ls.flatMap { it.mark.split('/') }.map { it.trim() }
                val numbers = pieces.mapNotNull { it.toIntOrNull() }
                // The mark list drops only lessons whose whole mark is "н", and it counts lessons,
                // not pieces. In the example, "5/4" counts as one of two marks. With no numeric
                // pieces the average is null.
                SubjectSummary(
                    id, name, ls.filter { it.mark != "н" },
                    numbers.takeIf { it.isNotEmpty() }?.average(), pieces.count { it == "н" },
                    d?.finals.orEmpty().firstOrNull { it.subject_id == id }?.value.orEmpty(),
                )
            }
    }
    // Holds the ids of the expanded subjects. Tapping a card adds or removes its id.
    val open = remember { mutableStateOf(setOf<Long>()) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        diary.value?.period?.let { p -> item { Text(p.name, color = deep, fontWeight = FontWeight.Bold) } }
        items(summaries, key = { it.id }) { s ->
            AppCard {
                Row(
                    Modifier.fillMaxWidth().clickable { open.value = if (s.id in open.value) open.value - s.id else open.value + s.id },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(s.name, color = ink, fontWeight = FontWeight.Bold)
                        Text(
                            "Средний балл: ${s.avg?.let { String.format(RU, "%.2f", it) } ?: "—"} · оценок: ${s.marks.size}",
                            color = ink3, fontSize = 12.sp,
                        )
                    }
                    // The final grade box appears only for a non-blank final. Its background comes
                    // from markBackground for that value.
                    if (s.final.isNotBlank()) {
                        Box(Modifier.clip(RoundedCornerShape(8.dp)).background(markBackground(s.final)).padding(horizontal = 8.dp, vertical = 4.dp)) {
                            Text("Итог: ${s.final}", color = ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                AnimatedVisibility(s.id in open.value) { SubjectMarksContent(s) }
            }
        }
    }
}

/**
 * The learner's assigned works, with deadlines, attempts and a start button when one is allowed.
 */
@Composable
private fun LearnerTasksTab(vm: MainViewModel) {
    val issues = vm.learnerIssues.collectAsState()
    val busy = vm.busy.collectAsState()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Shows the empty state when there are no issues. The `items` call below then adds
        // nothing.
        if (issues.value.isEmpty()) item { EmptyState(Icons.AutoMirrored.Outlined.Assignment, "Заданий нет", "Здесь появятся работы, которые выдаст учитель") }
        items(issues.value, key = { it.id }) { i ->
            AppCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(i.title, color = ink, fontWeight = FontWeight.Bold)
                        Text(listOf(i.subject_name, i.topic).filter { it.isNotBlank() }.joinToString(" · "), color = ink3, fontSize = 12.sp)
                    }
                    if (i.mark.isNotBlank()) MarkPill(i.mark, false)
                }
                // Parts with no value are dropped. An issue with blank `closes`, 0 minutes and not
                // done shows only the attempts part, such as "попыток 0 из 2".
                Text(
                    listOfNotNull(
                        i.closes.takeIf { it.isNotBlank() }?.let { "до $it" },
                        i.minutes.takeIf { it > 0 }?.let { "$it мин" },
                        "попыток ${i.attempts_done} из ${i.attempts}",
                        if (i.done) "выполнено: ${i.percent}%" else null,
                    ).joinToString(" · "),
                    color = ink2, fontSize = 12.sp,
                )
                // Checked in order: "upcoming" shows the opening time. Any state other than
                // "active" or "open" counts as expired. Otherwise the button appears only while
                // attempts remain, and with none left nothing is drawn.
                when {
                    i.state == "upcoming" -> Text("Откроется ${i.opens}", color = ink3, fontSize = 12.sp)
                    i.state != "active" && i.state != "open" -> Text("Срок сдачи истёк", color = ink3, fontSize = 12.sp)
                    // The button is disabled while the view model is busy, so a second tap cannot
                    // start the work twice.
                    i.attempts_done < i.attempts -> Button(
                        onClick = { vm.startLearnerWork(i.id) },
                        enabled = !busy.value,
                        colors = ButtonDefaults.buttonColors(containerColor = deep),
                    ) { Text(if (i.done) "Пройти ещё раз" else "Начать") }
                }
            }
        }
    }
}

/** Taking a work: its questions and answers, then the result. */
@Composable
private fun LearnerWorkPage(vm: MainViewModel, work: LearnerWorkDto?, result: LearnerWorkResultDto?) {
    val busy = vm.busy.collectAsState()
    // Answers reset when the work's submission changes, so each new attempt starts empty. Keys are
    // question ids as text. Each value's type depends on the question kind: an Int, a List<Int>, a
    // List<String> or a String.
    val answers = remember(work?.submission) { mutableStateMapOf<String, Any>() }
    SectionPage(
        if (result != null) "РЕЗУЛЬТАТ" else "РАБОТА", work?.title.orEmpty(),
        work?.let { "${it.subject_name} · попытка ${it.attempt} из ${it.attempts}" }.orEmpty(),
        { vm.closeLearnerWork() }, busy.value,
    ) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The result takes precedence. When it is set, the questions are not drawn even if the
            // work is still present.
            if (result != null) {
                AppCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Отметка", Modifier.weight(1f), color = deep, fontWeight = FontWeight.Bold)
                        MarkPill(result.mark, true)
                    }
                    Text("${result.percent}% · ${formatPoints(result.score)} из ${formatPoints(result.max_score)} баллов", color = ink2)
                    if (result.late) Text("Сдано после срока", color = warn, fontSize = 12.sp)
                    Text("Осталось попыток: ${result.left_attempts}", color = ink3, fontSize = 12.sp)
                }
                result.details.forEach { d ->
                    AppCard {
                        Text(d.question, color = ink)
                        // A question is green only when the points earned reach its full points.
                        Text("${formatPoints(d.got)} из ${formatPoints(d.points)}", color = if (d.got >= d.points) good else bad, fontSize = 12.sp)
                        if (d.right.isNotBlank()) Text("Ответ: ${d.right}", color = ink3, fontSize = 12.sp)
                    }
                }
                Button(onClick = { vm.closeLearnerWork() }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = deep)) { Text("Готово") }
            } else if (work != null) {
                // Minutes are rounded up: 61 s shows 2 min and 60 s shows 1. The value is what the
                // work carried when it loaded and is not counted down here.
                if (work.seconds_left > 0) Text("На работу осталось ${(work.seconds_left + 59) / 60} мин", color = ink3, fontSize = 12.sp)
                work.questions.forEachIndexed { n, q -> AppCard { QuestionContent(n, q, answers) } }
                Button(
                    onClick = { vm.submitLearnerWork(answers.toMap()) },
                    Modifier.fillMaxWidth(), enabled = !busy.value,
                    colors = ButtonDefaults.buttonColors(containerColor = deep),
                ) { Text("Отправить") }
            }
        }
    }
}

/** One question and its answer: options by index (one, several or in order), pairs for matching, or text. */
@Composable
private fun ColumnScope.QuestionContent(n: Int, q: LearnerWorkQuestionDto, answers: MutableMap<String, Any>) {
    val k = q.id.toString()
    Text("${n + 1}. ${q.text}", color = ink, fontWeight = FontWeight.SemiBold)
    Text("Баллов: ${q.points}", color = ink3, fontSize = 11.sp)
    // Any kind not matched below falls through to a free-text field.
    when (q.kind) {
        "one", "yesno" -> q.options.forEachIndexed { i, o ->
            Row(Modifier.fillMaxWidth().clickable { answers[k] = i }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = answers[k] == i, onClick = null)
                Text(o, color = ink2, modifier = Modifier.padding(start = 6.dp, top = 6.dp, bottom = 6.dp))
            }
        }
        "multiple", "many" -> q.options.forEachIndexed { i, o ->
            @Suppress("UNCHECKED_CAST") val chosen = answers[k] as? List<Int> ?: emptyList()
            Row(Modifier.fillMaxWidth().clickable { answers[k] = if (i in chosen) chosen - i else chosen + i }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = i in chosen, onCheckedChange = null)
                Text(o, color = ink2, modifier = Modifier.padding(start = 6.dp, top = 6.dp, bottom = 6.dp))
            }
        }
        "sequence" -> {
            // The order list grows by one index per tap, and a picked option's row is disabled.
            // Its shown position is its place in the list plus one. "Сбросить порядок" removes the
            // key, so the list starts again from empty.
            @Suppress("UNCHECKED_CAST") val order = answers[k] as? List<Int> ?: emptyList()
            Text("Нажимайте по порядку", color = ink3, fontSize = 11.sp)
            q.options.forEachIndexed { i, o ->
                Row(Modifier.fillMaxWidth().clickable(enabled = i !in order) { answers[k] = order + i }.padding(vertical = 6.dp)) {
                    Text(if (i in order) "${order.indexOf(i) + 1}." else "•", Modifier.width(24.dp), color = deep3, fontWeight = FontWeight.Bold)
                    Text(o, color = ink2)
                }
            }
            if (order.isNotEmpty()) TextButton(onClick = { answers.remove(k) }) { Text("Сбросить порядок") }
        }
        "match" -> {
            // Matching starts with one empty string per left item. Picking a right value copies
            // the list and replaces slot `j`, so each left item holds one choice.
            @Suppress("UNCHECKED_CAST") val given = answers[k] as? List<String> ?: List(q.left.size) { "" }
            q.left.forEachIndexed { j, left ->
                Text(left, color = ink2, modifier = Modifier.padding(top = 6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    q.right.forEach { r ->
                        Chip(r, given.getOrNull(j) == r, true) { answers[k] = given.toMutableList().also { it[j] = r } }
                    }
                }
            }
        }
        else -> OutlinedTextField(
            answers[k] as? String ?: "", { answers[k] = it }, Modifier.fillMaxWidth(),
            label = { Text("Ответ") }, singleLine = true,
        )
    }
}

/**
 * The learner's profile: who is signed in, account security and saved accounts, the app lock, and
 * logout.
 */
@Composable
private fun LearnerProfileTab(vm: MainViewModel) {
    val diary = vm.diary.collectAsState()
    val accounts = vm.savedAccounts.collectAsState()
    val busy = vm.busy.collectAsState()
    val addLogin = remember { mutableStateOf("") }
    val addPassword = remember { mutableStateOf("") }
    val pwMask = remember { PasswordVisualTransformation() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        AppCard {
            // Until the diary loads, the name saved in prefs is shown.
            Text(diary.value?.student?.name ?: vm.repo.prefs.userName, color = ink, fontWeight = FontWeight.Bold)
            diary.value?.student?.class_name?.let { Text("Класс: $it", color = ink2, fontSize = 13.sp) }
            Text("Логин: ${vm.repo.prefs.userLogin}", color = ink3, fontSize = 12.sp)
        }
        // The saved-account form state lives here, so typed login and password persist while the
        // profile tab stays selected.
        AppCard { LearnerSecurityContent(pwMask, vm, accounts, busy, addLogin, addPassword) }
        AppLockCard(vm)
        OutlinedButton(onClick = { vm.logout() }, Modifier.fillMaxWidth()) { Text("Выйти из аккаунта", color = bad) }
    }
}
