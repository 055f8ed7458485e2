/*
 * The page keeps the wish, mode, common text and the editable list of individual tasks in local
 * state, and watches the view model's AI busy, availability and job flows. AiHomeworkItem receives
 * all of these states. When the job flow reports a finished job for this lesson, its texts are
 * copied into the local state, where the user can edit them. The common text is written to the
 * lesson through saveLessonDetails, and the individual texts are handed to
 * applyIndividualHomework.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.IndividualHwDto
import ru.lannerel.journalteacher.data.IndividualHwItem
import ru.lannerel.journalteacher.data.LessonEntity

/**
 * Page "aihw": the AI writes the lesson's homework. A common text goes into the lesson's
 * homework; individual ones (editable) are handed out to the learners.
 */
@Composable
internal fun AiHomeworkPage(vm: MainViewModel, lesson: LessonEntity, pairText: String, onBack: () -> Unit) {
    val wish = remember { mutableStateOf("") }
    val mode = remember { mutableStateOf("common") }
    val common = remember { mutableStateOf("") }
    val individual = remember { mutableStateListOf<IndividualHwDto>() }
    val busy = vm.aiBusy.collectAsState()
    val ai = vm.aiAvailable.collectAsState()
    val job = vm.aiJob.collectAsState()
    val scope = rememberCoroutineScope()
    // Asks once, on entry, whether AI is available.
    LaunchedEffect(Unit) { vm.checkAi() }
    // The finished job of this lesson fills the results once.
    LaunchedEffect(job.value) {
        val j = job.value ?: return@LaunchedEffect
        // Jobs of other lessons and jobs still running or failed are ignored. Because the effect
        // is keyed on the job object, the user's edits stay until a new job value arrives.
        if (j.lesson_id == lesson.id && j.status != "работаем" && j.status != "ошибка") {
            common.value = j.common.orEmpty()
            individual.clear()
            individual.addAll(j.individual.orEmpty())
        }
    }
    SectionPage("ДЗ С ПОМОЩЬЮ ИИ", pairText, lessonLabel(lesson), onBack, busy.value) {
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { AiHomeworkItem(wish, lesson, vm, mode, busy, ai, individual, common, job) }
            if (common.value.isNotBlank()) item {
                SectionCard(Modifier.fillMaxWidth()) {
                    Text("Домашнее задание", color = deep, fontWeight = FontWeight.Bold)
                    // Edits are capped at 2000 characters.
                    OutlinedTextField(common.value, { common.value = it.take(2000) }, Modifier.fillMaxWidth().padding(vertical = 6.dp))
                    Button(
                        { scope.launch { vm.saveLessonDetails(lesson.id, lesson.topic, common.value.trim()).join(); vm.refresh() } },
                        Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = deep),
                    ) { Text("Записать в журнал") }
                }
            }
            // Items are keyed by student id. An edit replaces the element at its index with a
            // copy, and the state list change recomposes the row.
            itemsIndexed(individual, key = { _, it -> it.student_id }) { i, item ->
                SectionCard(Modifier.fillMaxWidth()) {
                    Text(item.name.orEmpty(), color = ink, fontWeight = FontWeight.SemiBold)
                    if (!item.avg.isNullOrBlank()) Text("ср. ${item.avg}", color = ink3, fontSize = 11.sp)
                    OutlinedTextField(item.text.orEmpty(), { individual[i] = item.copy(text = it) }, Modifier.fillMaxWidth())
                }
            }
            if (individual.isNotEmpty()) item {
                Button(
                    { vm.applyIndividualHomework(lesson.id, individual.map { IndividualHwItem(it.student_id, it.text.orEmpty().trim()) }, onBack) },
                    Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = deep),
                ) { Text("Раздать ученикам") }
            }
        }
    }
}
