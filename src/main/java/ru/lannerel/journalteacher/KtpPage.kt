/*
 * Manages the teacher's plans: a list page and, once a plan id is set in openPlan, a page for that
 * plan. openPlan is the only link between the two. A non-zero value replaces the list with
 * KtpPlanPage, and setting it back to 0 returns to the list, which is then fetched again. The plan
 * page keeps the loaded plan, a busy flag, an error text, a pending admin action with its comment,
 * an import preview and a topic editor, all in state keyed by plan id. Changes made through
 * change() and runPlanAction send the plan's revision and then reload the plan, so the page draws
 * the server's copy.
 */
package ru.lannerel.journalteacher

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.KtpImportResponse
import ru.lannerel.journalteacher.data.KtpListResponse
import ru.lannerel.journalteacher.data.KtpPlanDto

/**
 * Page "ktp": the teacher's plans and, for an admin, the plans to review (tabs "mine" / "review");
 * a row or a new plan opens the plan page.
 */
@Composable
fun KtpPage(vm: MainViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val openPlan = remember { mutableLongStateOf(0L) }
    val busy = remember { mutableStateOf(false) }
    val tab = remember { mutableStateOf("mine") }
    val list = remember { mutableStateOf<KtpListResponse?>(null) }
    // Keyed on openPlan, so the list loads on entry and again each time a plan is closed, picking
    // up changes made there. A failure goes to vm.message and leaves the old list in place.
    LaunchedEffect(openPlan.longValue) {
        if (openPlan.longValue == 0L) {
            runCatching { vm.repo.ktpList() }.onSuccess { list.value = it }.onFailure { vm.message.value = it.message }
        }
    }
    // While a plan is open, the list page is not drawn at all, since the early return skips its
    // SectionPage. The BackHandler closes the plan before the host sees back.
    if (openPlan.longValue != 0L) {
        BackHandler { openPlan.longValue = 0L }
        KtpPlanPage(vm, openPlan)
        return
    }
    val response = list.value
    // The progress indicator also shows until the first list arrives, and the content stays empty
    // until then.
    SectionPage("КТП", "Календарно-тематические планы", response?.year.orEmpty(), onBack, busy.value || response == null) {
        if (response == null) return@SectionPage
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tabs appear only for users who may review. Since tab starts as "mine" and only these
            // chips change it, other users see their own plans.
            if (response.can_review) item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Chip("Мои планы", tab.value == "mine", true) { tab.value = "mine" }
                    Chip("На проверке", tab.value == "review", true) { tab.value = "review" }
                }
            }
            // The block for pairs that still have no plan shows only on the own tab.
            if (tab.value == "mine" && response.missing_pairs.isNotEmpty()) item { KtpItemContent(response, scope, vm, openPlan, busy) }
            // A missing school section gives an empty review list, which shows the empty state.
            val rows = if (tab.value == "review") response.school?.review.orEmpty() else response.mine
            if (rows.isEmpty()) item { KtpEmptyStateContent(tab) }
            items(rows, key = { it.id }) { r ->
                Column(Modifier.clickable(onClick = KtpPlanRowClick(r, openPlan))) {
                    AppCard {
                        Text("${r.class_name} · ${r.subject_name}", color = ink, fontWeight = FontWeight.SemiBold)
                        // Returned plans stand out in the bad colour. The hours line names the
                        // teacher only for plans that are not the user's own.
                        Text("${r.status_label} · редакция ${r.version}", color = if (r.status == "returned") bad else deep, fontSize = 13.sp)
                        Text("${r.topics} тем · ${r.hours} ${hoursWord(r.hours)}" + if (r.own) "" else " · ${r.teacher_name}", color = ink3, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/** Creates an empty plan for the pair and opens it. */
fun createKtpPlan(scope: CoroutineScope, busy: MutableState<Boolean>, vm: MainViewModel, openPlan: MutableLongState, classId: Long, subjectId: Long) {
    // busy is set before the launch, so the indicator shows at once. On success, the returned id
    // goes into openPlan, which switches to the plan page. busy is cleared after either outcome.
    busy.value = true
    scope.launch {
        runCatching { vm.repo.ktpCreate(classId, subjectId) }
            .onSuccess { openPlan.longValue = it }
            .onFailure { vm.message.value = it.message }
        busy.value = false
    }
}

fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value

fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

/** Asks for the comment before an admin's "return" or "approve" runs. */
fun setAction(action: MutableState<String?>, value: String) {
    // A non-null action makes the plan page show its comment card for that action; runPlanAction
    // clears it on success.
    action.value = value
}

/** Runs a plan action (submit, withdraw, approve, return) on the plan's revision and reloads the plan. */
fun runPlanAction(
    planState: MutableState<KtpPlanDto?>,
    vm: MainViewModel,
    actionState: MutableState<String?>,
    commentState: MutableState<String>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    planId: Long,
    errorState: MutableState<String?>,
    action: String,
    comment: String,
) {
    // Without a loaded plan there is no revision to send, so nothing happens and busy is
    // untouched. The action is sent with the revision the page last loaded, and then the plan is
    // fetched again.
    val revision = planState.value?.revision ?: return
    setBusy(busyState, true)
    scope.launch {
        runCatching {
            vm.repo.ktpAction(planId, revision, action, comment)
            vm.repo.ktpPlan(planId)
        }.onSuccess {
            planState.value = it
            actionState.value = null
            commentState.value = ""
            errorState.value = null
        }.onFailure { errorState.value = it.message }
        setBusy(busyState, false)
    }
}

/** The plan page: its section card, the topics with their editor, the file import and the plan's history. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun KtpPlanPage(vm: MainViewModel, openPlan: MutableLongState) {
    // The id is read from openPlan on each composition. The state below is keyed on it, so another
    // plan starts with fresh state.
    val planId = openPlan.longValue
    val scope = rememberCoroutineScope()
    val plan = remember(planId) { mutableStateOf<KtpPlanDto?>(null) }
    val busy = remember(planId) { mutableStateOf(false) }
    val action = remember(planId) { mutableStateOf<String?>(null) }
    val comment = remember(planId) { mutableStateOf("") }
    val error = remember(planId) { mutableStateOf<String?>(null) }
    val askRedo = remember(planId) { mutableStateOf(false) }
    val preview = remember(planId) { mutableStateOf<KtpImportResponse?>(null) }
    val editedTopic = remember(planId) { mutableLongStateOf(0L) }
    val topicTitle = remember(planId) { mutableStateOf("") }
    // editedTopic 0 means the editor adds a new topic, and hours start at 1.
    val topicHours = remember(planId) { mutableIntStateOf(1) }
    /** Runs a change of the plan, then reloads it; a failure is shown on the page. */
    fun change(block: suspend (KtpPlanDto) -> Unit) {
        // Nothing runs while no plan is loaded. The plan as it stood at the call is passed to
        // block, which reads its revision. The plan is then fetched again inside the same
        // runCatching, so a failure in either step shows as the page error and keeps the old plan.
        val p = plan.value ?: return
        setBusy(busy, true)
        scope.launch {
            runCatching { block(p); vm.repo.ktpPlan(planId) }
                .onSuccess { plan.value = it; error.value = null }
                .onFailure { error.value = it.message }
            setBusy(busy, false)
        }
    }
    // A cancelled pick gives a null uri and does nothing, as does a pick made before the plan has
    // loaded.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val p = plan.value
        if (uri != null && p != null) {
            setBusy(busy, true)
            // busy is set before the import starts and is handed, with preview, to ktpPlanImport.
            scope.launch { ktpPlanImport(vm, p, uri, preview, busy) }
        }
    }
    // Loads the plan once per id. A failure leaves plan null, so the page shows only the error and
    // the progress indicator.
    LaunchedEffect(planId) {
        runCatching { vm.repo.ktpPlan(planId) }.onSuccess { plan.value = it }.onFailure { error.value = it.message }
    }
    val p = plan.value
    // Back on the plan page sets openPlan to 0, which returns to the list.
    SectionPage("КТП", p?.let { "${it.class_name} · ${it.subject_name}" }.orEmpty(),
        p?.let { "${it.status_label} · редакция ${it.version} · ${it.teacher_name}" }.orEmpty(), { openPlan.longValue = 0L }, busy.value || p == null) {
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            error.value?.let { e -> item { Text(e, color = bad, fontSize = 13.sp) } }
            // Until the plan loads, only an error, if any, is shown.
            if (p == null) return@LazyColumn
            item {
                AppCard {
                    // The section card gets the plan state and a way to open another plan id by
                    // writing it into openPlan.
                    with(KtpPlanSectionContent(p, plan, scope, vm, planId, { openPlan.longValue = it }, busy, action, comment, error, askRedo)) { SectionContent() }
                }
            }
            // Shown while an admin action is pending. Return asks what to fix and needs a
            // non-blank comment; approve accepts an empty one.
            action.value?.let { a ->
                item {
                    AppCard {
                        Text(if (a == "return") "Вернуть на доработку" else "Утвердить КТП", color = deep, fontWeight = FontWeight.Bold)
                        OutlinedTextField(comment.value, { comment.value = it }, Modifier.fillMaxWidth(),
                            label = { Text(if (a == "return") "Что исправить" else "Комментарий") }, minLines = 2)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(
                                onClick = { runPlanAction(plan, vm, action, comment, scope, busy, planId, error, a, comment.value.trim()) },
                                enabled = !isBusy(busy) && (a != "return" || comment.value.isNotBlank()),
                                colors = ButtonDefaults.buttonColors(containerColor = if (a == "return") bad else good),
                            ) { Text(if (a == "return") "Вернуть учителю" else "Утвердить план") }
                            TextButton(onClick = { action.value = null }) { Text("Отмена") }
                        }
                    }
                }
            }
            // The import preview lists every row with its errors. Adding or replacing needs at
            // least one topic in the file, and replacing is offered only when the plan already has
            // topics.
            preview.value?.let { imp ->
                item {
                    AppCard {
                        Text("Файл: тем ${imp.topics}, ${imp.hours} ${hoursWord(imp.hours)}", color = deep, fontWeight = FontWeight.Bold)
                        if (imp.bad > 0) Text("Строк с ошибками: ${imp.bad}", color = bad, fontSize = 12.sp)
                        if (imp.conflicts > 0) Text("Уже есть в плане: ${imp.conflicts}", color = warn, fontSize = 12.sp)
                        imp.rows.forEach { r ->
                            Text("${r.number}. ${r.title} — ${r.hours} ${hoursWord(r.hours)}" + r.errors.joinToString("") { " · $it" },
                                color = if (r.errors.isEmpty()) ink2 else bad, fontSize = 12.sp)
                        }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The preview is cleared inside the change block, so it stays on
                            // screen if the commit fails.
                            Button(onClick = { change { vm.repo.ktpImportCommit(imp.import_token); preview.value = null } },
                                enabled = !isBusy(busy) && imp.topics > 0, colors = ButtonDefaults.buttonColors(containerColor = deep)) { Text("Добавить темы") }
                            if (imp.existing > 0) OutlinedButton(onClick = { change { vm.repo.ktpImportCommit(imp.import_token, replace = true); preview.value = null } },
                                enabled = !isBusy(busy) && imp.topics > 0) { Text("Заменить все") }
                            TextButton(onClick = { preview.value = null }) { Text("Отмена") }
                        }
                    }
                }
            }
            // The editor shows only for editable plans; tapping a topic row fills it for editing.
            if (p.editable) item {
                AppCard {
                    Text(if (editedTopic.longValue == 0L) "Новая тема" else "Изменить тему", color = deep, fontWeight = FontWeight.Bold)
                    OutlinedTextField(topicTitle.value, { topicTitle.value = it }, Modifier.fillMaxWidth(), label = { Text("Название темы") })
                    StepperField("Часов", topicHours.intValue, 1, 200, { topicHours.intValue = it })
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // editedTopic 0 sends "add"; otherwise "edit" is sent with the topic's
                        // current number looked up in the list, or 0 if the topic is gone. For
                        // example, editing topic id 7 with number 3 sends edit, 7, 3, the trimmed
                        // title and the hours. The form clears at once, before the launched change
                        // finishes.
                        Button(
                            onClick = {
                                val id = editedTopic.longValue
                                val number = p.topics_list.firstOrNull { it.id == id }?.number ?: 0
                                change { vm.repo.ktpTopic(planId, it.revision, if (id == 0L) "add" else "edit", id, number, topicTitle.value.trim(), topicHours.intValue) }
                                editedTopic.longValue = 0L
                                topicTitle.value = ""
                                topicHours.intValue = 1
                            },
                            enabled = !isBusy(busy) && topicTitle.value.isNotBlank(),
                            colors = ButtonDefaults.buttonColors(containerColor = deep),
                        ) { Text(if (editedTopic.longValue == 0L) "Добавить тему" else "Сохранить тему") }
                        OutlinedButton(onClick = { pickFile.launch("*/*") }, enabled = !isBusy(busy)) { Text("Загрузить файл") }
                    }
                }
            }
            items(p.topics_list, key = { it.id }) { t ->
                AppCard {
                    Row(verticalAlignment = Alignment.Top) {
                        // Clickable only in an editable plan. It loads the topic into the editor
                        // and switches the button to save.
                        Column(Modifier.weight(1f).clickable(enabled = p.editable) {
                            editedTopic.longValue = t.id
                            topicTitle.value = t.title
                            topicHours.intValue = t.hours
                        }) {
                            Text("${t.number}. ${t.title}", color = ink, fontWeight = FontWeight.SemiBold)
                            Text("${t.hours} ${hoursWord(t.hours)} · уроков: ${t.allocated} · пройдено: ${t.completed}", color = ink3, fontSize = 12.sp)
                            if (t.lessons.isNotEmpty()) Text(t.lessons.joinToString(", ") { it.short }, color = ink2, fontSize = 12.sp)
                        }
                        // Deleting sends the topic's id, number and hours with a null title.
                        if (p.editable) IconButton(onClick = { change { vm.repo.ktpTopic(planId, it.revision, "delete", t.id, t.number, null, t.hours) } }) {
                            Icon(Icons.Outlined.Delete, "Удалить тему ${t.title}", tint = bad)
                        }
                    }
                }
            }
            if (p.events.isNotEmpty()) item {
                AppCard {
                    Text("История", color = deep, fontWeight = FontWeight.Bold)
                    p.events.forEach { e ->
                        Text(listOf(e.at, e.who, e.comment.ifBlank { e.action }).filter { it.isNotBlank() }.joinToString(" · "), color = ink2, fontSize = 12.sp)
                    }
                }
            }
        }
    }
    // Confirming runs the redistribution with redo set, puts the returned value into vm.message,
    // and then reloads the plan through change.
    if (askRedo.value) {
        AlertDialog(
            onDismissRequest = { askRedo.value = false },
            title = { Text("Перерасставить уроки?") },
            text = { Text("Темы снимутся с будущих уроков без темы и встанут на них заново по порядку плана.") },
            confirmButton = {
                TextButton(onClick = {
                    askRedo.value = false
                    change { vm.message.value = "Темы поставлены на уроки: ${vm.repo.ktpDistribute(planId, redo = true)}" }
                }) { Text("Перерасставить") }
            },
            dismissButton = { TextButton(onClick = { askRedo.value = false }) { Text("Отмена") } },
        )
    }
}
