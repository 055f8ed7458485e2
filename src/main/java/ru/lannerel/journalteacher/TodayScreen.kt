/*
 * Builds the Today tab from the view model's selected date, schedule, day summary and news. The
 * list shows a date switcher, the "my day" block for today only, the date's sorted lessons or an
 * empty notice, and school news. Sheets open from launched effects that watch local state: a
 * nonzero openCard opens the lesson card, a true addLesson opens the add form, and each sheet's
 * dismiss resets that state so the same action can fire again. The string state sub switches to
 * the More tab when it becomes "ktp".
 */
package ru.lannerel.journalteacher

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import ru.lannerel.journalteacher.data.DayResponse
import ru.lannerel.journalteacher.data.NewsDto
import ru.lannerel.journalteacher.data.PairEntity
import ru.lannerel.journalteacher.data.ScheduleLessonDto

/** The Today tab: the day's lessons of the selected date, "my day", adding a lesson, the lesson card. */
@Composable
internal fun TodayScreen(vm: MainViewModel, sheets: SheetHostState, onOpenLesson: (ScheduleLessonDto) -> Unit, onOpenKtp: () -> Unit) {
    val date by vm.selectedDate.collectAsState()
    val schedule by vm.schedule.collectAsState()
    val day by vm.day.collectAsState()
    val saving by vm.savingLesson.collectAsState()
    val pairs by vm.pairs.collectAsState()
    val news by vm.news.collectAsState()
    val newsToDelete = remember { mutableStateOf<NewsDto?>(null) }
    val addLesson = remember { mutableStateOf(false) }
    val openCard = remember { mutableLongStateOf(0L) }
    val sub = remember { mutableStateOf("") }
    // Keyed on the id, so setting the same id again without the dismiss reset to 0 would not
    // reopen the card.
    LaunchedEffect(openCard.longValue) {
        val id = openCard.longValue
        if (id != 0L) sheets.open("Карточка урока", onDismiss = { openCard.longValue = 0L }) { LessonCardSheet(vm, id) }
    }
    LaunchedEffect(sub.value) {
        // sub is cleared before the tab switch, so a later "ktp" triggers the effect again.
        if (sub.value == "ktp") { sub.value = ""; onOpenKtp() }
    }
    // Matches lesson dates against LocalDate.toString text; the filter and sort run again only
    // when the schedule or the date changes.
    val lessons = remember(schedule, date) {
        schedule.filter { it.date == date.toString() }
            .sortedWith(ThenBySubjectNameComparator(ThenByClassNameComparator(ThenByNumComparator(ScheduleDateComparator()))))
    }
    // Read on every recomposition, so the today checks follow the clock.
    val today = LocalDate.now()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = SetDateAction(vm, date.minusDays(1))) {
                    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, contentDescription = "Предыдущий день", tint = deep)
                }
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(fullDay(date).replaceFirstChar { it.uppercase() }, color = deep, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // The jump-back link is hidden when the selected date is already today.
                    if (date != today) {
                        Text("К сегодняшнему дню", Modifier.clickable(onClick = SetDateAction(vm, today)), color = deep3, fontSize = 12.sp)
                    }
                }
                IconButton(onClick = SetDateAction(vm, date.plusDays(1))) {
                    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = "Следующий день", tint = deep)
                }
            }
        }
        val attention = day
        // The "my day" block appears only once the day summary has loaded and the selected date is
        // today.
        if (attention != null && date == today) item { AttentionItem(attention, openCard, sub) }
        if (lessons.isEmpty()) {
            item { SectionCard(Modifier.fillMaxWidth()) { NoLessonsSection(date, addLesson) } }
        } else {
            // Items are keyed by lesson id; a card shows as busy when its id is the one being
            // saved.
            items(lessons.size, key = ItemsKeyLookup({ it.id }, lessons)) { i ->
                ScheduleCard(vm, lessons[i], saving == lessons[i].id, openCard, onOpenLesson)
            }
            // The add button follows the lessons; with no lessons, the empty section gets
            // addLesson instead.
            item { AddLessonButton(addLesson) }
        }
        // News items are added after the lessons on every date.
        schoolNews(news, newsToDelete)
    }
    LaunchedEffect(addLesson.value) {
        // Dismissing the form resets addLesson, so the button can open it again.
        if (addLesson.value) sheets.open("Новое занятие", onDismiss = { addLesson.value = false }) { dismiss -> AddLessonForm(vm, date, pairs, dismiss) }
    }
}

/** One lesson: its header, then the short card or, while editing, the topic/homework form. */
@Composable
private fun ScheduleCard(vm: MainViewModel, lesson: ScheduleLessonDto, busy: Boolean, openCard: MutableLongState, onOpenLesson: (ScheduleLessonDto) -> Unit) {
    // Editing and delete confirmation are keyed on the lesson id, so they reset when a different
    // lesson takes this slot.
    val editing = remember(lesson.id) { mutableStateOf(false) }
    // Also keyed on the saved topic, so a new value from the server replaces the text in the
    // field.
    val topic = remember(lesson.id, lesson.topic) { mutableStateOf(lesson.topic) }
    val homework = remember(lesson.id, lesson.homework) { mutableStateOf(lesson.homework) }
    val confirmDelete = remember(lesson.id) { mutableStateOf(false) }
    // Only an explicit false locks the lesson; null counts as editable.
    val editable = lesson.editable != false
    val onCard = OpenCardAction(lesson, openCard)
    SectionCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    listOfNotNull(lesson.num?.let { "$it урок" }, lesson.class_name, lesson.subject_name).joinToString(" · "),
                    color = ink, fontWeight = FontWeight.Bold,
                )
                // Null parts are dropped first and blank strings after, so no empty separators
                // appear.
                val details = listOfNotNull(lesson.time, lesson.room?.let { "каб. $it" }, lesson.change, lesson.status_label)
                    .filter { it.isNotBlank() }
                if (details.isNotEmpty()) Text(details.joinToString(" · "), color = ink3, fontSize = 12.sp)
            }
            TextButton(onClick = onCard) { Text("Карточка", fontSize = 12.sp) }
            TextButton(onClick = OpenLessonAction(onOpenLesson, lesson)) { Text("В журнал", fontSize = 12.sp) }
        }
        Spacer(Modifier.height(6.dp))
        AnimatedVisibility(!editing.value) {
            // The status colour is warn while the topic is blank and good once it is set.
            with(ScheduleCardItemContent(editable, editing, onCard, if (lesson.topic.isBlank()) warn else good, busy, lesson)) { Content() }
        }
        AnimatedVisibility(editing.value) {
            // The third argument is true only for an editable lesson whose scheduled flag is not
            // true.
            with(ScheduleCardAnimatedContent(topic, homework, editable && lesson.scheduled != true, confirmDelete, editing, onCard, lesson, SaveDetailsAction(vm, lesson))) { invoke() }
        }
        val suggestion = lesson.suggestion
        // The KTP suggestion is offered only for an editable lesson that still has no topic, and
        // it is disabled while the lesson saves.
        if (suggestion != null && editable && lesson.topic.isBlank()) {
            TextButton(onClick = TakeTopicAction(vm, lesson), enabled = !busy) {
                Text("Тема из КТП: ${suggestion.number}. ${suggestion.title}", fontSize = 12.sp)
            }
        }
    }
    // Confirming closes the dialog and the editor before the delete runs.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Удалить урок?") },
            text = { Text("${lesson.class_name} · ${lesson.subject_name}, ${lesson.date}. Отметки этого урока тоже удалятся.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    editing.value = false
                    DeleteLessonAction(vm, lesson)()
                }) { Text("Да, удалить") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Отмена") } },
        )
    }
}

/** Adds a lesson (or a substitution) on [date] for one of the teacher's class-subject pairs. */
@Composable
private fun AddLessonForm(vm: MainViewModel, date: LocalDate, pairs: List<PairEntity>, dismiss: () -> Unit) {
    // Starts on the first pair; with no pairs the key is blank and the add button stays disabled.
    val pair = remember { mutableStateOf(pairs.firstOrNull()?.key.orEmpty()) }
    val topic = remember { mutableStateOf("") }
    val homework = remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(fullDay(date), color = ink3)
        SimpleSelector(
            "Класс",
            pairs.firstOrNull { it.key == pair.value }?.let { "${it.className} · ${it.subjectName}" }.orEmpty(),
            pairs.map { it.key to "${it.className} · ${it.subjectName}" },
        ) { pair.value = it }
        // Input is cut to 500 characters for the topic and to 2000 for the homework.
        OutlinedTextField(topic.value, { topic.value = it.take(500) }, Modifier.fillMaxWidth(), label = { Text("Тема") })
        OutlinedTextField(homework.value, { homework.value = it.take(2000) }, Modifier.fillMaxWidth(), label = { Text("ДЗ") })
        // Sends trimmed text and closes the sheet at once, without waiting for the result.
        Button(
            onClick = {
                vm.addLesson(pair.value, date, topic.value.trim(), homework.value.trim())
                dismiss()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = pair.value.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = deep),
        ) { Text("Добавить") }
    }
}

/**
 * The "today" wording is used only when the date is the current day.
 */
internal fun noLessonsTitle(date: LocalDate): String =
    if (date == LocalDate.now()) "Сегодня у вас нет уроков" else "Уроков нет"

/**
 * The hint names the date in full and suggests adding a lesson for a substitution.
 */
internal fun noLessonsHint(date: LocalDate): String =
    "На ${fullDay(date)} в расписании нет ваших уроков. Если вы ведёте замену, поставьте занятие."

/** "My day": past lessons without a topic, works waiting for the journal, the KTP of each pair. */
@Composable
internal fun AttentionCard(day: DayResponse, onOpenCard: (Long) -> Unit, onOpenKtp: () -> Unit) {
    // Lists at most five gaps but counts all of them; for example, 8 gaps give "Уроки без темы: 8"
    // and five clickable lines.
    SectionCard(Modifier.fillMaxWidth()) {
        Text("Мой день", color = deep, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (day.gaps.isEmpty()) {
            Text("Темы прошедших уроков заполнены", color = good, fontSize = 13.sp)
        } else {
            Text("Уроки без темы: ${day.gaps.size}", color = warn, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            for (gap in day.gaps.take(5)) {
                Text(
                    "${parseDate(gap.date)?.let(::fullDay) ?: gap.date}, ${gap.num} урок — ${gap.title}",
                    Modifier.fillMaxWidth().clickable { onOpenCard(gap.id) }.padding(vertical = 4.dp),
                    color = deep3, fontSize = 13.sp,
                )
            }
        }
        // The pending works line is shown only when the count is above zero.
        if (day.pending_works > 0) {
            Text("Работы ждут переноса в журнал: ${day.pending_works}", Modifier.padding(top = 4.dp), color = ink2, fontSize = 13.sp)
        }
        // Each KTP line shows its title and state, and a tap opens the KTP.
        for (k in day.ktp) {
            Text("КТП ${k.title}: ${k.state}", Modifier.fillMaxWidth().clickable(onClick = onOpenKtp).padding(vertical = 3.dp), color = ink3, fontSize = 12.sp)
        }
    }
}
