package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Question kinds the builder and the AI request offer: the server's kind and its name. */
internal val taskKinds = listOf("one" to "Один ответ", "many" to "Несколько ответов", "match" to "Пары", "short_text" to "Ответ словом")

/** App-wide look settings that the builder's save bar reads; the bar is drawn on the light page. */
internal object globalSettings {
    val isDarkTaskColour: Boolean = false
}

/** The save button's text and icon colour: white on the dark button, dimmed while [dim]. */
internal fun titleColour(dark: Boolean, dim: Boolean): Color = (if (dark) ink else Color.White).copy(alpha = if (dim) 0.7f else 1f)

/** Puts [q] in place of the draft's question with the same key, or adds it at the end. */
internal class DraftQUpdate(private val q: DraftQ) : (TaskDraft) -> TaskDraft {
    override fun invoke(d: TaskDraft): TaskDraft =
        d.copy(questions = if (d.questions.any { it.key == q.key }) d.questions.map { if (it.key == q.key) q else it } else d.questions + q)
}

/** Applies an edit to the builder's draft and hands it to the view model (the draft is unsaved). */
internal fun taskBuilderPageUpdate(vm: MainViewModel, draft: MutableState<TaskDraft>, update: (TaskDraft) -> TaskDraft) {
    draft.value = update(draft.value)
    vm.updateDraft(draft.value)
}

/**
 * Page "builder": the draft's title, its source banner and its questions, with the save bar.
 * Leaving keeps an edited draft (the More menu offers it again) and closes an unedited one.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TaskBuilderPage(vm: MainViewModel, onBack: () -> Unit) {
    val current = vm.builderDraft.collectAsState().value
    val busy = vm.builderBusy.collectAsState()
    val dirty = vm.builderDirty.collectAsState()
    if (current == null) {
        // The draft is still loading, or it was saved or discarded.
        if (!busy.value) LaunchedEffect(Unit) { onBack() }
        SectionPage("КОНСТРУКТОР", "Задание", "", onBack, true) {}
        return
    }
    val draft = remember { mutableStateOf(current) }
    LaunchedEffect(current) { if (current != draft.value) draft.value = current }
    val d = draft.value
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val showErrors = remember { mutableStateOf(false) }
    val addOpen = remember { mutableStateOf(false) }
    val update = { f: (TaskDraft) -> TaskDraft -> taskBuilderPageUpdate(vm, draft, f) }
    val leave = {
        if (!d.editable || !dirty.value) vm.closeDraft()
        onBack()
    }
    SectionPage("КОНСТРУКТОР", d.title.ifBlank { "Новое задание" }, vm.pairLabel(d.pair), leave, busy.value) {
        Column {
            LazyColumn(Modifier.weight(1f), state = listState, contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    AppCard {
                        OutlinedTextField(d.title, { t -> update { it.copy(title = t) } }, Modifier.fillMaxWidth(), label = { Text("Название") }, enabled = d.editable)
                        OutlinedTextField(d.topic, { t -> update { it.copy(topic = t) } }, Modifier.fillMaxWidth(), label = { Text("Тема") }, enabled = d.editable)
                        OutlinedTextField(d.grade, { t -> update { it.copy(grade = t.take(20)) } }, Modifier.fillMaxWidth(), label = { Text("Класс") }, enabled = d.editable)
                    }
                }
                if (d.source.isNotBlank()) item { with(TaskBuilderItem(!d.editable, vm, draft, busy)) { invoke() } }
                itemsIndexed(d.questions, key = { _, q -> q.key }) { i, q ->
                    TaskBuilderQuestionEditor(
                        i, q, d.editable, showErrors.value && q.problem() != null, i > 0, i < d.questions.lastIndex, Modifier,
                        { changed -> update(DraftQUpdate(changed as DraftQ)) },
                        { offset ->
                            update {
                                val list = it.questions.toMutableList()
                                list.add(i + offset as Int, list.removeAt(i))
                                it.copy(questions = list)
                            }
                        },
                        { update { it.copy(questions = it.questions.filter { other -> other.key != q.key }) } },
                        TaskBuilderUpdateAction(q.copy(key = draftKeys.getAndIncrement(), id = 0), vm, draft),
                        0, 0,
                    )(currentComposer, 1)
                }
            }
            if (d.editable) {
                if (addOpen.value) {
                    FlowRow(Modifier.padding(horizontal = 12.dp)) {
                        taskKinds.forEach { (kind, name) ->
                            TextButton(onClick = { TaskBuilderUpdateAction(DraftQ.blank(kind), vm, draft)(); addOpen.value = false }) { Text(name, fontSize = 12.sp) }
                        }
                    }
                }
                TaskBuilderColumnContent(d.questions.count { it.problem() != null }, showErrors, draft, scope, listState, vm, { onBack() }, addOpen, busy)()
            }
        }
    }
}

/**
 * One question's editor: kind, text, options with the right ones marked, pairs or accepted answers,
 * points; [showProblem] shows what still keeps it from being saved. [onChange] gets the changed
 * question, [onMove] -1 or 1.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun taskBuilderContent(
    index: Int,
    question: DraftQ,
    editable: Boolean,
    showProblem: Boolean,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    modifier: Modifier,
    onChange: (Any?) -> Unit,
    onMove: (Any?) -> Unit,
    onDelete: () -> Unit,
    onDuplicate: () -> Unit,
) {
    val q = question
    SectionCard(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Вопрос ${index + 1}", Modifier.weight(1f), color = if (showProblem) bad else deep, fontWeight = FontWeight.Bold)
            if (editable) {
                if (canMoveUp) IconButton(onClick = { onMove(-1) }) { Icon(Icons.Outlined.KeyboardArrowUp, "Выше") }
                if (canMoveDown) IconButton(onClick = { onMove(1) }) { Icon(Icons.Outlined.KeyboardArrowDown, "Ниже") }
                IconButton(onClick = onDuplicate) { Icon(Icons.Outlined.ContentCopy, "Копировать вопрос ${index + 1}") }
                IconButton(onClick = onDelete) { Icon(Icons.Outlined.Delete, "Удалить вопрос ${index + 1}", tint = bad) }
            }
        }
        if (editable) FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            taskKinds.forEach { (kind, name) -> Chip(name, q.kind == kind, true) { onChange(q.withKind(kind)) } }
        }
        OutlinedTextField(q.text, { onChange(q.copy(text = it)) }, Modifier.fillMaxWidth(), label = { Text("Текст вопроса") }, enabled = editable)
        when (q.kind) {
            "one", "many" -> {
                q.options.forEachIndexed { i, o ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(i in q.right, { on ->
                            onChange(q.copy(right = if (q.kind == "one") (if (on) setOf(i) else emptySet()) else if (on) q.right + i else q.right - i))
                        }, enabled = editable)
                        OutlinedTextField(o, { t -> onChange(q.copy(options = q.options.toMutableList().also { it[i] = t })) },
                            Modifier.weight(1f), label = { Text("Вариант ${i + 1}") }, enabled = editable)
                    }
                }
                if (editable) TextButton(onClick = { onChange(q.copy(options = q.options + "")) }) { Text("Добавить вариант") }
            }
            "match" -> {
                q.pairs.forEachIndexed { i, p ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedTextField(p.first, { t -> onChange(q.copy(pairs = q.pairs.toMutableList().also { it[i] = t to p.second })) },
                            Modifier.weight(1f), label = { Text("Слева ${i + 1}") }, enabled = editable)
                        OutlinedTextField(p.second, { t -> onChange(q.copy(pairs = q.pairs.toMutableList().also { it[i] = p.first to t })) },
                            Modifier.weight(1f), label = { Text("Справа ${i + 1}") }, enabled = editable)
                    }
                }
                if (editable) TextButton(onClick = { onChange(q.copy(pairs = q.pairs + ("" to ""))) }) { Text("Добавить пару") }
            }
            else -> {
                q.answers.forEachIndexed { i, a ->
                    OutlinedTextField(a, { t -> onChange(q.copy(answers = q.answers.toMutableList().also { it[i] = t })) },
                        Modifier.fillMaxWidth(), label = { Text("Правильный ответ ${i + 1}") }, enabled = editable)
                }
                if (editable) TextButton(onClick = { onChange(q.copy(answers = q.answers + "")) }) { Text("Добавить ответ") }
            }
        }
        if (editable) StepperField("Баллы", q.points, 1, 10, { onChange(q.copy(points = it)) })
        if (showProblem) Text(q.problem().orEmpty(), color = bad, fontSize = 12.sp)
    }
}

/**
 * The compiler's calling form used by TaskBuilderQuestionEditor (the question editor's
 * restart): runs the editor above in that composer.
 */
@JvmName("taskBuilderContentInComposer")
fun taskBuilderContent(
    index: Int, question: DraftQ, editable: Boolean, showProblem: Boolean, canMoveUp: Boolean, canMoveDown: Boolean,
    modifier: Modifier, onChange: (Any?) -> Unit, onMove: (Any?) -> Unit, onDelete: () -> Unit, onDuplicate: () -> Unit,
    changed: Int, defaults: Int, composer: Composer, force: Int,
): Any? {
    val editor: @Composable () -> Unit = {
        taskBuilderContent(index, question, editable, showProblem, canMoveUp, canMoveDown, modifier,
            onChange, onMove, onDelete, onDuplicate)
    }
    @Suppress("UNCHECKED_CAST")
    (editor as (Composer, Int) -> Unit)(composer, force)
    return Unit
}
