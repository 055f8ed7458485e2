/*
 * Shows the selected pair's tasks and runs the ways of issuing them, all from one scrolling list.
 * Each time the pair changes, a launched effect loads the tasks, checks AI availability and waits
 * for the issued works to refresh; only then does issuesLoaded let the task cards appear. Three
 * optional cards sit above the list, and each is driven by its own state: variantRef for an AI
 * variant of a task, the view model's taskIssue for issuing one task to a class, and variants for
 * issuing a parallel group round robin. Both issue forms share the same date, minutes, attempts,
 * shuffle and answers states, so values typed in one form carry over to the other. The delete
 * dialog is drawn outside the list and is opened through deleteRef.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.LibraryBooks
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.TaskDto
import ru.lannerel.journalteacher.data.VariantsResponse

/**
 * Page "tasks": the pair's tasks, mine (TaskCardContent) and the library's (TaskLibraryMenuContent);
 * the issue form for a class, the parallel variants' issue, the AI variant and the delete question.
 */
@Composable
fun TasksPage(vm: MainViewModel, page: MutableState<String>, onBack: () -> Unit) {
    // Coroutines launched here belong to this page; they run the variants fetch and the variants
    // issue.
    val scope = rememberCoroutineScope()
    val pair = vm.selectedPair.collectAsState().value
    val pairs = vm.pairs.collectAsState().value
    val tasks = vm.tasks.collectAsState().value
    val busy = vm.busy.collectAsState()
    val ai = vm.aiAvailable.collectAsState()
    val aiBusy = vm.aiBusy.collectAsState()
    val aiJob = vm.aiJob.collectAsState().value
    val aiDraft = vm.aiTaskDraft.collectAsState().value
    val issueFor = vm.taskIssue.collectAsState().value
    // Keyed on pair, so switching class resets the flag to false; the cards then hide and the page
    // shows busy until the new pair's issues have refreshed.
    val issuesLoaded = remember(pair) { mutableStateOf(false) }
    val variantRef = remember { mutableStateOf<TaskDto?>(null) }
    val deleteRef = remember { mutableStateOf<TaskDto?>(null) }
    val variants = remember { mutableStateOf<VariantsResponse?>(null) }
    // Dates are kept as LocalDate.toString text (yyyy-MM-dd), so the string comparison in datesOk
    // orders them like dates as long as both stay in that form.
    val opens = remember { mutableStateOf(LocalDate.now().toString()) }
    val closes = remember { mutableStateOf(LocalDate.now().plusDays(7).toString()) }
    val minutes = remember { mutableIntStateOf(0) }
    // One attempt by default.
    val attempts = remember { mutableIntStateOf(1) }
    val shuffle = remember { mutableStateOf(true) }
    val showAnswers = remember { mutableStateOf(false) }
    // A new pair cancels the running effect and starts it again for that pair.
    LaunchedEffect(pair) {
        vm.loadTasks(pair)
        vm.checkAi()
        // My tasks' menus read the issued works (assign / take off) when they open: the cards come after them.
        vm.refreshIssues(pair).join()
        // Job.join returns without rethrowing when the refresh fails, so the cards still appear
        // after a failed refresh.
        issuesLoaded.value = true
    }
    // An unsaved draft is not overwritten: edit, copy and AI wait until it is saved or discarded.
    val guard: (() -> Unit) -> Unit = { action ->
        if (vm.builderDraft.value != null) vm.message.value = "Сначала сохраните или удалите несохранённое задание" else action()
    }
    // Only changes the shared page state; nothing is saved here.
    val openBuilder = { page.value = "builder" }
    // Counts tasks per non-blank variant group; for example, three tasks in group "g" plus one
    // with a blank group give {"g": 3}.
    val groupSizes = tasks.filter { it.variant_group.isNotBlank() }.groupingBy { it.variant_group }.eachCount()
    // Fetches the group's variants for this pair; success fills variants and so shows the parallel
    // card, and failure puts the exception message into vm.message.
    val onIssueVariants: (String) -> Unit = { group ->
        scope.launch {
            runCatching { vm.repo.variants(group, pair) }.onSuccess { variants.value = it }.onFailure { vm.message.value = it.message }
        }
    }
    // Both issue buttons are enabled only when closing is on or after opening.
    val datesOk = closes.value >= opens.value
    // The page counts as busy while the view model works or while this pair's issues are still
    // loading.
    SectionPage("СБОРНИК ЗАДАНИЙ", "Задания для класса", vm.pairLabel(pair), onBack, busy.value || !issuesLoaded.value) {
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each option is a pair key with its label; the chosen key is passed to vm.selectPair.
            item { SimpleSelector("Класс", vm.pairLabel(pair), pairs.map { it.key to vm.pairLabel(it.key) }) { vm.selectPair(it) } }
            // The when below is checked in order: a running AI job shows progress, a ready draft
            // offers to open it, otherwise the start and cancel buttons are shown.
            variantRef.value?.let { t ->
                item {
                    AppCard {
                        Text("Вариант задания «${t.title}»", color = deep, fontWeight = FontWeight.Bold)
                        when {
                            aiBusy.value -> AiLoadingContent(vm, aiJob)(this)
                            // The card closes and the builder opens only when takeAiDraft returns
                            // true.
                            aiDraft != null -> Button(onClick = { if (vm.takeAiDraft()) { variantRef.value = null; openBuilder() } },
                                colors = ButtonDefaults.buttonColors(containerColor = deep)) { Text("Открыть вариант в конструкторе") }
                            else -> Row {
                                // Goes through guard, so no variant is started while an unsaved
                                // builder draft exists.
                                Button(onClick = { guard { vm.startAiVariant(t.id, pair) } }, colors = ButtonDefaults.buttonColors(containerColor = deep)) { Text("Составить вариант") }
                                TextButton(onClick = { variantRef.value = null }) { Text("Отмена") }
                            }
                        }
                    }
                }
            }
            // taskIssue holds the task id and the target pair key; the title falls back to empty
            // if the task is not in the loaded list.
            issueFor?.let { (taskId, target) ->
                item {
                    AppCard {
                        Text("Выдать «${tasks.find { it.id == taskId }?.title.orEmpty()}» · ${vm.pairLabel(target)}", color = deep, fontWeight = FontWeight.Bold)
                        VariantIssueColumnContent(datesOk, opens, closes, minutes, attempts, shuffle, showAnswers)
                        Row {
                            // Sends the issue and clears taskIssue at once, without waiting for
                            // the result, so the card closes on tap.
                            Button(
                                onClick = {
                                    vm.issueTask(target, taskId, opens.value, closes.value, minutes.intValue, attempts.intValue, shuffle.value, showAnswers.value, true, false)
                                    vm.taskIssue.value = null
                                },
                                enabled = datesOk && !busy.value, colors = ButtonDefaults.buttonColors(containerColor = deep),
                            ) { Text("Выдать классу") }
                            TextButton(onClick = { vm.taskIssue.value = null }) { Text("Отмена") }
                        }
                    }
                }
            }
            variants.value?.let { v ->
                val list = v.variants.orEmpty()
                // Example: with variants A and B and students s1, s2, s3, the assignment is s1→A,
                // s2→B, s3→A; with no variants it is empty and the issue button stays disabled.
                val students = v.students.orEmpty()
                // Round robin: the class's learners get the group's variants in turn.
                val assignment = if (list.isEmpty()) emptyMap() else students.withIndex().associate { (i, s) -> s.id to list[i % list.size].id }
                item {
                    AppCard {
                        Text("Параллельные варианты · ${vm.pairLabel(pair)}", color = deep, fontWeight = FontWeight.Bold)
                        // Each line looks up the label of the student's assigned variant and shows
                        // an empty label if none is found.
                        students.forEach { s ->
                            Text("${s.name.orEmpty()} — вариант ${list.find { it.id == assignment[s.id] }?.label.orEmpty()}", color = ink2, fontSize = 12.sp)
                        }
                        VariantIssueColumnContent(datesOk, opens, closes, minutes, attempts, shuffle, showAnswers)
                        Row {
                            // On success the card closes, a message is shown and issues are
                            // refreshed without waiting; on failure the card stays open with the
                            // error message so the teacher can retry.
                            Button(
                                onClick = {
                                    scope.launch {
                                        runCatching {
                                            vm.repo.issueVariants(v.group.orEmpty(), pair, opens.value, closes.value, minutes.intValue, attempts.intValue,
                                                shuffle.value, showAnswers.value, assignment)
                                        }.onSuccess { variants.value = null; vm.message.value = "Варианты выданы"; vm.refreshIssues(pair) }
                                            .onFailure { vm.message.value = it.message }
                                    }
                                },
                                enabled = datesOk && assignment.isNotEmpty(), colors = ButtonDefaults.buttonColors(containerColor = deep),
                            ) { Text("Выдать варианты") }
                            TextButton(onClick = { variants.value = null }) { Text("Отмена") }
                        }
                    }
                }
            }
            // Shown even before issues load, because it does not depend on them.
            if (tasks.isEmpty()) item { EmptyState(Icons.Outlined.LibraryBooks, "Заданий пока нет", "Создайте задание: нейросетью, вручную или из текста.") }
            // Cards are keyed by task id, so state remembered inside a card, such as the menu
            // flag, stays with its task when the list reorders.
            if (issuesLoaded.value) items(tasks, key = { it.id }) { t ->
                if (!t.is_sample) {
                    // Light blue under the text, the accent blue under the white ⋮ menu button (48dp at the end).
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(softBlue)
                        .drawBehind { drawRect(deep3, Offset(size.width - 48.dp.toPx(), 0f)) }) {
                        // The derived state is remembered per card and is true only when
                        // availability is exactly true, so null counts as unavailable.
                        TaskCardContent(t, guard, vm, openBuilder, pair, groupSizes, onIssueVariants, remember { derivedStateOf { ai.value == true } }, aiBusy, variantRef, deleteRef)
                    }
                } else {
                    // Sample tasks from the library get a plain card with the library menu instead
                    // of the own-task card.
                    AppCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(t.title, color = ink, fontWeight = FontWeight.Bold)
                                // Blank topic or grade is dropped from the line; the question
                                // count is never blank.
                                Text(listOf(t.topic, t.grade, "${t.questions} вопр.", "готовый сборник").filter { it.isNotBlank() }.joinToString(" · "),
                                    color = ink3, fontSize = 11.sp)
                            }
                            // Each library card has its own menu flag.
                            val menu = remember { mutableStateOf(false) }
                            Box {
                                IconButton(onClick = { menu.value = true }) { Icon(Icons.Filled.MoreVert, "Действия", tint = ink2) }
                                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                                    TaskLibraryMenuContent(guard, vm, t, openBuilder, pair, groupSizes, onIssueVariants, menu, ai, aiBusy, variantRef, deleteRef)(this)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // Confirming asks the view model to delete and closes the dialog at once.
    deleteRef.value?.let { t ->
        AlertDialog(
            onDismissRequest = { deleteRef.value = null },
            title = { Text("Удалить задание?") },
            text = { Text("«${t.title}» будет удалено.") },
            confirmButton = { TextButton(onClick = { vm.deleteTask(t.id); deleteRef.value = null }) { Text("Удалить", color = bad) } },
            dismissButton = { TextButton(onClick = { deleteRef.value = null }) { Text("Отмена") } },
        )
    }
}
