/*
 * Shows one day's lessons with their substitutions and cancellations, and sends the teacher's
 * changes to them. The page keeps the day, the loaded response, a busy flag, an error text and two
 * dialog targets in remembered state. It passes these holders down so that sendLessonChange and
 * the action classes can update them. Changing the day reloads the list. A cancel or replace first
 * sets a dialog target; the dialog collects a reason or a teacher, and its confirm button calls
 * sendLessonChange, which posts the change and reloads the same day.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.ChangeLessonDto
import ru.lannerel.journalteacher.data.ChangesResponse

/** Sends one change of the lesson (cancel, replace, dispute) for the day, then reloads the day. */
internal fun sendLessonChange(
    dto: ChangeLessonDto, kind: String, teacherId: Long, reason: String?,
    scope: CoroutineScope, busy: MutableState<Boolean>, model: MainViewModel,
    day: MutableState<String>, data: MutableState<ChangesResponse?>, error: MutableState<String?>,
) {
    // Both requests run in one coroutine, in order: the change is posted, then the whole day is
    // fetched again, so the cards show the server's state rather than a local edit. If the change
    // succeeds but the reload fails, the error is shown and the old data stays.
    scope.launch {
        busy.value = true
        error.value = null
        runCatching {
            model.repo.change(dto.id, day.value, kind, teacherId, reason)
            data.value = model.repo.changes(day.value)
        }.onFailure { error.value = it.message ?: "Не удалось изменить урок" }
        // Runs after success and failure alike, so a finished request clears the busy flag.
        busy.value = false
    }
}

/** "Оспорить": the lesson goes back to the timetable. */
internal class ChangeLessonAction(
    private val dto: ChangeLessonDto,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val model: MainViewModel,
    private val day: MutableState<String>,
    private val data: MutableState<ChangesResponse?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * A dispute carries no teacher (0) and no reason. Implementing () -> Unit lets the instance be
     * passed wherever a click handler is expected.
     */
    override fun invoke() = sendLessonChange(dto, "dispute", 0L, null, scope, busy, model, day, data, error)
}

/** "Отменить": opens the cancel dialog for the lesson. */
internal class CancelLessonAction(
    private val dto: ChangeLessonDto,
    private val cancelFor: MutableState<ChangeLessonDto?>,
) : () -> Unit {
    override fun invoke() {
        // Only sets the target. The page's cancelFor block sees the non-null value and shows the
        // dialog, which does the sending.
        cancelFor.value = dto
    }
}

/** "Заменить": opens the replace dialog for the lesson. */
internal class ReplaceLessonAction(
    private val dto: ChangeLessonDto,
    private val replaceFor: MutableState<ChangeLessonDto?>,
) : () -> Unit {
    override fun invoke() {
        // Same pattern as the cancel action: the replace dialog stays up while replaceFor is
        // non-null.
        replaceFor.value = dto
    }
}

/** Page "changes": the day's lessons with their substitutions and cancellations. */
@Composable
fun ChangesPage(vm: MainViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The day is the ISO string of LocalDate. It keys the loading and goes to the repository as
    // is.
    val day = remember { mutableStateOf(LocalDate.now().toString()) }
    val busy = remember { mutableStateOf(false) }
    val data = remember { mutableStateOf<ChangesResponse?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val cancelFor = remember { mutableStateOf<ChangeLessonDto?>(null) }
    val replaceFor = remember { mutableStateOf<ChangeLessonDto?>(null) }
    // Keyed on the day, so picking another date cancels a load still running and starts a new one.
    // The first run happens on entry, with today's date.
    LaunchedEffect(day.value) {
        busy.value = true
        error.value = null
        runCatching { data.value = vm.repo.changes(day.value) }.onFailure { error.value = it.message ?: "Не удалось получить замены" }
        busy.value = false
    }
    // A blank or missing title from the server falls back to the day string.
    SectionPage("ЗАМЕНЫ И ОТМЕНЫ", data.value?.title?.ifBlank { null } ?: day.value, "", onBack, busy.value) {
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { DatePickerField(day.value, "Дата", Modifier.fillMaxWidth()) { day.value = it } }
            error.value?.let { item { Text(it, color = bad) } }
            // The empty state needs a loaded, empty list; while data is still null, nothing is
            // shown.
            if (data.value?.lessons?.isEmpty() == true) item {
                EmptyState(Icons.Outlined.EventAvailable, "В этот день у вас нет уроков", "")
            }
            // Keyed by lesson id, so cards keep their state when the reloaded list changes order.
            items(data.value?.lessons.orEmpty(), key = { it.id }) { dto ->
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    ChangeCardContent(dto, scope, vm, day, busy, data, error, cancelFor, replaceFor)
                }
            }
        }
    }
    // Shown while cancelFor is non-null. The reason is remembered per lesson, so another lesson
    // starts with an empty field. Confirm closes the dialog first, then sends the trimmed reason,
    // which may be empty, with teacher 0.
    cancelFor.value?.let { dto ->
        val reason = remember(dto) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { cancelFor.value = null },
            title = { Text("Отменить урок?") },
            text = {
                Column {
                    Text("${dto.num}-й урок · ${dto.class_name} · ${dto.subject_name}", color = ink2)
                    OutlinedTextField(reason.value, { reason.value = it }, Modifier.fillMaxWidth(), label = { Text("Причина") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    cancelFor.value = null
                    sendLessonChange(dto, "cancel", 0L, reason.value.trim(), scope, busy, vm, day, data, error)
                }) { Text("Отменить урок", color = bad) }
            },
            dismissButton = { TextButton(onClick = { cancelFor.value = null }) { Text("Не отменять") } },
        )
    }
    // teacher holds the chosen candidate's id, and 0 means none is chosen, so the confirm button
    // stays disabled until a candidate is tapped. The choice resets when the dialog opens for
    // another lesson.
    replaceFor.value?.let { dto ->
        val teacher = remember(dto) { mutableLongStateOf(0L) }
        AlertDialog(
            onDismissRequest = { replaceFor.value = null },
            title = { Text("Кто проведёт урок?") },
            text = {
                Column {
                    Text("${dto.num}-й урок · ${dto.class_name} · ${dto.subject_name}", color = ink2)
                    if (dto.candidates.isEmpty()) Text("Свободных учителей нет", color = ink3)
                    // Each candidate is a button; tapping one selects it, and the selected one
                    // gets a check mark and the deep colour.
                    dto.candidates.forEach { t ->
                        TextButton(onClick = { teacher.longValue = t.id }) {
                            Text(
                                (if (teacher.longValue == t.id) "✓ " else "") + t.name.orEmpty(),
                                color = if (teacher.longValue == t.id) deep else ink2,
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(enabled = teacher.longValue > 0, onClick = {
                    replaceFor.value = null
                    sendLessonChange(dto, "replace", teacher.longValue, null, scope, busy, vm, day, data, error)
                }) { Text("Заменить учителя") }
            },
            dismissButton = { TextButton(onClick = { replaceFor.value = null }) { Text("Закрыть") } },
        )
    }
}
