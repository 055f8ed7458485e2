/*
 * Checks a photographed piece of work and saves the grade it yields. The caller owns the photo
 * URI, the busy flag, the status and the job id, and supplies the photo actions; the sheet keeps
 * the chosen pair, learner, lesson and task ids and the text fields itself. Choosing a pair resets
 * the ids and calls prepareCheck. Then a learner, an optional lesson and task, and a photo lead to
 * startPhotoCheck. While busy, the status line shows progress. Once a result arrives for a
 * non-zero job, its grade and comment can be edited and passed to savePhotoCheck, or everything is
 * cleared with the reset button.
 */
package ru.lannerel.journalteacher

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lannerel.journalteacher.data.CheckOptionsResponse
import ru.lannerel.journalteacher.data.CheckStatusResponse
import ru.lannerel.journalteacher.data.PairEntity

/**
 * Page "check": the pair, learner, lesson and task of the work, a photo from the camera or the
 * gallery, then the check's result with a grade and comment to save into the journal.
 */
@Composable
fun PhotoCheckSheet(
    vm: MainViewModel,
    pairs: List<PairEntity>,
    selectedPair: String,
    checkOptions: CheckOptionsResponse?,
    photoUri: Uri?,
    checkBusy: Boolean,
    checkStatus: CheckStatusResponse?,
    checkJobId: Long,
    onTakePhoto: () -> Unit,
    onPickPhoto: () -> Unit,
    onClearPhoto: () -> Unit,
    onClose: () -> Unit,
    withBackHandler: Boolean,
) {
    // Back handling is active only when withBackHandler is true.
    BackHandler(withBackHandler) { onClose() }
    // Starts from the pair in the options unless that is null or blank, in which case selectedPair
    // is used. It is remembered once.
    val pair = remember { mutableStateOf(checkOptions?.pair?.ifBlank { null } ?: selectedPair) }
    // For all three ids, 0 means nothing is chosen. The check button needs a learner above 0.
    val studentId = remember { mutableLongStateOf(0L) }
    val lessonId = remember { mutableLongStateOf(0L) }
    val taskId = remember { mutableLongStateOf(0L) }
    val what = remember { mutableStateOf("") }
    val grade = remember { mutableStateOf("") }
    val comment = remember { mutableStateOf("") }
    val result = checkStatus?.result
    // Runs whenever the result changes and copies its grade and comment into the editable fields,
    // replacing any edits. A null result empties both fields.
    LaunchedEffect(result) {
        grade.value = result?.grade.orEmpty()
        comment.value = result?.comment.orEmpty()
    }
    val o = checkOptions
    // Blank when the pair is not in the list, so the selector then shows "выберите".
    val pairName = pairs.firstOrNull { it.key == pair.value }?.let { "${it.className} · ${it.subjectName}" }.orEmpty()
    SectionPage("ПРОВЕРКА ПО ФОТО", "Проверить работу", pairName, onClose, checkBusy) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The old ids belong to the previous pair's options, so all three are zeroed before
            // prepareCheck loads the new options.
            SimpleSelector("Класс", pairName.ifBlank { "выберите" }, pairs.map { it.key to "${it.className} · ${it.subjectName}" }) {
                pair.value = it
                studentId.longValue = 0L
                lessonId.longValue = 0L
                taskId.longValue = 0L
                vm.prepareCheck(it)
            }
            // Shows "выберите" when the id is 0 or missing from the current options.
            SimpleSelector(
                "Ученик",
                o?.students?.firstOrNull { it.id == studentId.longValue }?.name ?: "выберите",
                o?.students.orEmpty().map { it.id.toString() to it.name },
            ) { studentId.longValue = it.toLong() }
            // The "0" entry comes first and stands for no lesson; the task selector below uses "0"
            // the same way.
            SimpleSelector(
                "Урок",
                o?.lessons?.firstOrNull { it.id == lessonId.longValue }?.label ?: "без урока",
                listOf("0" to "без урока") + o?.lessons.orEmpty().map { it.id.toString() to it.label },
            ) { lessonId.longValue = it.toLong() }
            SimpleSelector(
                "Задание",
                o?.tasks?.firstOrNull { it.id == taskId.longValue }?.title ?: "без задания",
                listOf("0" to "без задания") + o?.tasks.orEmpty().map { it.id.toString() to it.title },
            ) { taskId.longValue = it.toLong() }
            OutlinedTextField(what.value, { what.value = it }, Modifier.fillMaxWidth(), label = { Text("Что проверить") })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onTakePhoto, enabled = !checkBusy) { Text("Сфотографировать") }
                OutlinedButton(onClick = onPickPhoto, enabled = !checkBusy) { Text("Из галереи") }
            }
            if (photoUri != null) {
                Row {
                    Text("Фото выбрано", Modifier.padding(top = 12.dp).weight(1f), color = good)
                    TextButton(onClick = onClearPhoto, enabled = !checkBusy) { Text("Убрать фото") }
                }
            }
            // The photo is checked again inside onClick. A lesson or task of 0 becomes null, so
            // lesson 0 is sent as null and lesson 12 as 12.
            Button(
                onClick = {
                    if (photoUri != null) vm.startPhotoCheck(
                        photoUri, pair.value, studentId.longValue,
                        lessonId.longValue.takeIf { it > 0 }, taskId.longValue.takeIf { it > 0 }, what.value,
                    )
                },
                enabled = !checkBusy && photoUri != null && studentId.longValue > 0,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = deep),
            ) { Text("Проверить") }
            // A null or blank status shows "Отправляем фото", and seconds above 0 are appended.
            // For example, status "Проверяем" with 14 seconds gives "Проверяем · 14 с".
            if (checkBusy) {
                Text(
                    (checkStatus?.status ?: "").ifBlank { "Отправляем фото" } +
                        if ((checkStatus?.seconds ?: 0) > 0) " · ${checkStatus?.seconds} с" else "",
                    color = ink2,
                )
            }
            // The result card appears only once checking has ended and a job id is set.
            if (result != null && checkJobId != 0L && !checkBusy) {
                AppCard {
                    Text("Результат проверки", color = deep, fontWeight = FontWeight.Bold)
                    if (result.text.isNotBlank()) Text(result.text, color = ink2, fontSize = 13.sp)
                    // Each error reads as was → should, with the reason in brackets when there is
                    // one.
                    result.errors.forEach { e ->
                        Text("${e.was} → ${e.should}" + if (e.why.isNotBlank()) " (${e.why})" else "", color = bad, fontSize = 13.sp)
                    }
                    // Only the first character is kept, so typing "45" leaves "4".
                    OutlinedTextField(grade.value, { grade.value = it.take(1) }, Modifier.fillMaxWidth(), label = { Text("Оценка") })
                    OutlinedTextField(comment.value, { comment.value = it }, Modifier.fillMaxWidth(), label = { Text("Комментарий") })
                    Row {
                        Button(
                            onClick = { vm.savePhotoCheck(checkJobId, grade.value, comment.value) },
                            colors = ButtonDefaults.buttonColors(containerColor = deep),
                        ) { Text("Сохранить оценку") }
                        // The result is cleared first, then the photo.
                        TextButton(onClick = { vm.clearCheckResult(); onClearPhoto() }) { Text("Сбросить") }
                    }
                }
            }
        }
    }
}
