/*
 * Offers three ways to start a task: AI generation on a topic, an empty draft in the builder, or a
 * draft parsed from pasted text. The chooser reads the selected pair, the pairs, AI availability,
 * the busy flags, the AI job and the AI draft from the view model, and keeps the form inputs in
 * remembered local state. Once startAiTask has run, a new draft is taken with takeAiDraft and the
 * chooser closes into the builder. A job that returns raw text but no questions switches the AI
 * card to its fallback. The manual and text paths also end in the same close-then-open step.
 */
package ru.lannerel.journalteacher

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Button labels read by AiLoadingContent (cancel) and AiFallbackContent (save as a material). */
@Suppress("ObjectPropertyName")
internal object `ComposableSingletons$TaskBuilderKt` {
    val `lambda-1`: @Composable RowScope.() -> Unit = { Text("Отменить") }
    val `lambda-2`: @Composable RowScope.() -> Unit = { Text("Сохранить как материал") }
}

/** The question kinds asked of the AI: a chip each, any number of them on. */
@Composable
internal fun KindsChipsContent(kinds: MutableState<Set<String>>) {
    // Tapping a chip toggles its kind in the set. For example, tapping the only chosen kind "one"
    // leaves an empty set, which disables the AI button.
    taskKinds.forEach { (kind, name) ->
        Chip(name, kind in kinds.value, true) { kinds.value = if (kind in kinds.value) kinds.value - kind else kinds.value + kind }
    }
}

/**
 * The new-task chooser: with AI on a topic (a finished task opens in the builder; an answer that is
 * not a task can be kept as a material), by hand, or from a text.
 */
@Composable
fun NewTaskChooser(vm: MainViewModel, onDismiss: () -> Unit, onOpenBuilder: () -> Unit) {
    val pair = vm.selectedPair.collectAsState().value
    val pairs = vm.pairs.collectAsState().value
    // A null value, such as before checkAi answers, still shows the AI card; only false hides it.
    val ai = vm.aiAvailable.collectAsState().value
    // Kept as a State rather than a value because the button content reads it.
    val aiBusy = vm.aiBusy.collectAsState()
    val aiJob = vm.aiJob.collectAsState().value
    val aiDraft = vm.aiTaskDraft.collectAsState().value
    val builderBusy = vm.builderBusy.collectAsState().value
    val topic = remember { mutableStateOf("") }
    val kinds = remember { mutableStateOf(setOf("one")) }
    val count = remember { mutableIntStateOf(5) }
    // The class name of the selected pair is filled in once. Since it is remembered without a key,
    // choosing another pair later leaves it unchanged.
    val grade = remember { mutableStateOf(pairs.find { it.key == pair }?.className.orEmpty()) }
    val level = remember { mutableStateOf("обычная") }
    val text = remember { mutableStateOf("") }
    val mode = remember { mutableStateOf("auto") }
    // The chooser is dismissed first, then the builder is opened.
    val toBuilder = { onDismiss(); onOpenBuilder() }
    BackHandler(onBack = onDismiss)
    // Checks AI availability once, when the chooser first composes.
    LaunchedEffect(Unit) { vm.checkAi() }
    // A generated task opens in the builder as soon as it is ready.
    LaunchedEffect(aiDraft) { if (aiDraft != null && vm.takeAiDraft()) toBuilder() }
    SectionPage("НОВОЕ ЗАДАНИЕ", "Создать задание", vm.pairLabel(pair), onDismiss, builderBusy) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SimpleSelector("Класс", vm.pairLabel(pair), pairs.map { it.key to vm.pairLabel(it.key) }) { vm.selectPair(it) }
            if (ai != false) AppCard {
                Text("Нейросетью по теме", color = deep, fontWeight = FontWeight.Bold)
                // Busy wins over everything else; then comes the fallback; otherwise the form
                // shows.
                when {
                    aiBusy.value -> AiLoadingContent(vm, aiJob)(this)
                    // For example, questions = [] with non-blank raw text shows the fallback,
                    // while null questions with blank raw text show the form again.
                    aiJob != null && aiJob.questions.isNullOrEmpty() && !aiJob.raw.isNullOrBlank() -> AiFallbackContent(aiJob, vm, topic)(this)
                    else -> {
                        OutlinedTextField(topic.value, { topic.value = it }, Modifier.fillMaxWidth(), label = { Text("Тема") })
                        AiTaskSectionContent(kinds, count, grade, level)
                        // Topic and grade are trimmed, the kinds set becomes a list, and the
                        // button needs a topic and at least one kind.
                        Button(
                            onClick = { vm.startAiTask(pair, topic.value.trim(), grade.value.trim(), level.value, kinds.value.toList(), count.intValue) },
                            Modifier.fillMaxWidth(), enabled = topic.value.isNotBlank() && kinds.value.isNotEmpty(),
                            colors = ButtonDefaults.buttonColors(containerColor = deep),
                        ) { AiTaskButtonContent(aiBusy, count) }
                    }
                }
            }
            AppCard {
                Text("Вручную", color = deep, fontWeight = FontWeight.Bold)
                Text("Вопросы с вариантами, пары или ответ словом — в конструкторе.", color = ink3, fontSize = 12.sp)
                // A fresh draft is created for the pair before the builder opens.
                Button(onClick = { vm.newDraft(pair); toBuilder() }, colors = ButtonDefaults.buttonColors(containerColor = deep)) { Text("Открыть конструктор") }
            }
            AppCard {
                Text("Из готового текста", color = deep, fontWeight = FontWeight.Bold)
                Text("Вопрос — строка; варианты с «-» или «а)», верный с «+»; «Ответ: …». Для словаря: «слово — перевод».", color = ink3, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The chosen mode, "auto" or "match", is the string passed to
                    // parseTextToDraft.
                    Chip("Определить само", mode.value == "auto", true) { mode.value = "auto" }
                    Chip("Словарь: пары", mode.value == "match", true) { mode.value = "match" }
                }
                OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), label = { Text("Текст задания") }, minLines = 4)
                // toBuilder is passed as the callback, and the text goes untrimmed. The button is
                // disabled while the builder is busy or the text is blank.
                Button(onClick = { vm.parseTextToDraft(pair, text.value, mode.value, toBuilder) }, enabled = text.value.isNotBlank() && !builderBusy,
                    colors = ButtonDefaults.buttonColors(containerColor = deep)) { Text("Распознать") }
            }
        }
    }
}
