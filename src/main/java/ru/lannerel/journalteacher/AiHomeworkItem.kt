/*
 * Renders a homework request form as a lazy-list item and starts AI generation through the view
 * model. The caller owns every value as state: the form writes the wish, mode and common text back
 * to its holders, and only reads busy, AI availability and job progress. Pressing the button
 * clears the previous common text and individual list before the new job starts. Generation also
 * needs a lesson with a positive id.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lannerel.journalteacher.data.AiJobDto
import ru.lannerel.journalteacher.data.IndividualHwDto
import ru.lannerel.journalteacher.data.LessonEntity

/**
 * Формуляр AI-генерации ДЗ. mode: "common" — общий текст;
 * "individual" — по-своему каждому ученику с учётом его среднего балла
 * (отстающим проще, сильным сложнее).
 */
@Composable
fun LazyItemScope.AiHomeworkItem(
    wishState: MutableState<String>, lesson: LessonEntity, vm: MainViewModel,
    modeState: MutableState<String>, busyState: State<Boolean>,
    aiState: State<Boolean?>, individual: SnapshotStateList<IndividualHwDto>,
    commonState: MutableState<String>, jobState: State<AiJobDto?>,
) {
    // Delegated properties, so each assignment writes straight into the caller's state holder and
    // survives recomposition.
    var wish by wishState; var mode by modeState; var common by commonState
    val busy by busyState; val ai by aiState
    SectionCard(Modifier.fillMaxWidth()) {
        Text("Что задать", color = deep, fontWeight = FontWeight.Bold)
        // Input is capped at 1200 characters, so pasting 1500 keeps only the first 1200.
        OutlinedTextField(wish, { wish = it.take(1200) }, Modifier.fillMaxWidth().padding(top = 6.dp),
            placeholder = { Text("Что задали, или тема — я составлю и раскрою задания") }, minLines = 3)

        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each chip is selected only when mode equals its value and sets that value on click,
            // so the two act as a single choice.
            FilterChip(mode == "common", { mode = "common" },
                label = { Text("Одно ДЗ на всех") })
            FilterChip(mode == "individual", { mode = "individual" },
                label = { Text("По-своему каждому") })
        }
        // Any mode other than "common" shows the individual hint.
        Text(
            if (mode == "common") "Один текст ДЗ — можно сразу записать в журнал."
            else "Каждому ученику своё задание с учётом его среднего балла: отстающим проще, сильным сложнее. Увидят в дневнике.",
            color = ink3, fontSize = 11.sp, lineHeight = 15.sp, modifier = Modifier.padding(top = 4.dp))

        Spacer(Modifier.height(8.dp))
        // An unknown AI availability (null) does not block generation; only an explicit false does.
        val canGen = !busy && wish.isNotBlank() && ai != false && lesson.id > 0
        // The button is enabled only when nothing is running, the wish is not blank and the lesson
        // has a positive id. A wish of spaces or an id of 0 disables it. The wish is trimmed
        // before it is sent.
        Button(onClick = {
            common = ""; individual.clear()
            vm.startAiHomework(lesson.id, wish.trim(), mode)
        },
            Modifier.fillMaxWidth(), enabled = canGen,
            colors = ButtonDefaults.buttonColors(containerColor = deep),
            content = { TaskBuilderAiHomeworkButton(busyState, jobState) })
        // The same id check that disables the button shows this hint, telling the teacher to wait
        // for sync.
        if (lesson.id <= 0) Text("Урок ещё не отправлен на сервер — дождитесь синхронизации.",
            color = warn, fontSize = 11.sp)
    }
}
