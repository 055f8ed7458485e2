/*
 * Renders one lesson-change card inside a column. A header row shows the lesson number, the start
 * of its time, the class and subject, the teacher and room, an optional reason and a status tag,
 * and an action row follows below it. Everything shown depends only on the dto flags. A cancelled
 * lesson gets a struck-through title and its own tag, a non-blank change shows that text as a tag,
 * and a conducted lesson shows a notice instead of buttons. All buttons are disabled while
 * busyState is true.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.lannerel.journalteacher.data.ChangeLessonDto
import ru.lannerel.journalteacher.data.ChangesResponse

@Composable
internal fun ColumnScope.ChangeCardContent(
    dto: ChangeLessonDto,
    scope: CoroutineScope,
    model: MainViewModel,
    dayState: MutableState<String>,
    busyState: MutableState<Boolean>,
    dataState: MutableState<ChangesResponse?>,
    errorState: MutableState<String?>,

    cancelForState: MutableState<ChangeLessonDto?>,
    replaceForState: MutableState<ChangeLessonDto?>,
) {
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            // The fixed 50dp width keeps the number and time aligned across cards, whatever the
            // length of the text.
            Column(Modifier.width(50.dp)) {
                Text(
                    dto.num.toString(),
                    color = deep,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                // substringBefore keeps the text before the first separator character, so "a–b"
                // shows as "a"; a time with no separator is shown whole.
                Text(dto.time.substringBefore('\u2013'), color = ink3, fontSize = 11.sp)
            }
            // weight(1f) gives this column all the width left after the number column and the tag,
            // so long names wrap instead of pushing the tag off the card.
            Column(Modifier.weight(1f)) {
                Text(
                    "${dto.class_name} \u00b7 ${dto.subject_name}",
                    color = if (dto.cancelled) ink3 else ink,
                    fontWeight = FontWeight.SemiBold,
                    textDecoration = if (dto.cancelled) TextDecoration.LineThrough else null,
                )
                // Cancelled takes priority over change: a cancelled lesson with a non-blank change
                // still gets the original-teacher line, not the substitute phrasing.
                val who = when {
                    dto.cancelled -> "\u043f\u043e \u0440\u0430\u0441\u043f\u0438\u0441\u0430\u043d\u0438\u044e: ${dto.original_teacher}"
                    dto.change.isNotBlank() -> "${dto.teacher_name} \u0432\u043c\u0435\u0441\u0442\u043e ${dto.original_teacher}"
                    else -> dto.teacher_name
                }
                // Blank parts are dropped before joining, so a blank room leaves only the teacher
                // text with no dangling separator, and both blank give an empty line.
                Text(
                    listOfNotNull(
                        who.ifBlank { null },
                        dto.room.ifBlank { null }?.let { "\u043a\u0430\u0431. $it" },
                    ).joinToString(" \u00b7 "),
                    color = ink3,
                    fontSize = 12.sp,
                )
                if (dto.reason.isNotBlank()) {
                    Text("\u041f\u0440\u0438\u0447\u0438\u043d\u0430: ${dto.reason}", color = ink2, fontSize = 12.sp)
                }
            }
            when {
                // Same priority as the teacher line: a cancelled lesson shows only its cancelled
                // tag even when change is set, and with neither flag no tag is drawn.
                dto.cancelled -> Tag("\u041e\u0442\u043c\u0435\u043d\u0451\u043d", bad, badBg)
                dto.change.isNotBlank() -> Tag(dto.change, warn, warnBg)
            }
        }
        // A conducted lesson gets no buttons at all, whatever its cancelled or change values.
        if (dto.conducted) {
            Text(
                "\u0423\u0440\u043e\u043a \u0443\u0436\u0435 \u043f\u0440\u043e\u0432\u0435\u0434\u0451\u043d \u2014 \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u043d\u0435\u043b\u044c\u0437\u044f",
                color = ink3,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        } else Row(
            Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.End,
        ) {
            if (dto.change.isNotBlank()) {
                TextButton(
                    enabled = !busyState.value,
                    onClick = remember(scope, model, dayState, dto) {
                        ChangeLessonAction(dto, scope, busyState, model, dayState, dataState, errorState)
                    },
                ) { Text("\u041e\u0441\u043f\u043e\u0440\u0438\u0442\u044c") }
            }
            // Cancel and replace appear only for lessons not yet cancelled, while a cancelled
            // lesson with a non-blank change still keeps the first button.
            if (!dto.cancelled) {
                TextButton(
                    enabled = !busyState.value,
                    onClick = remember(dto) { CancelLessonAction(dto, cancelForState) },
                    colors = ButtonDefaults.textButtonColors(contentColor = bad),
                ) { Text("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c") }

                // Like cancel, this handler is passed only dto and its own target holder,
                // replaceForState, and is keyed on dto alone.
                TextButton(
                    enabled = !busyState.value,
                    onClick = remember(dto) { ReplaceLessonAction(dto, replaceForState) },
                ) { Text("\u0417\u0430\u043c\u0435\u043d\u0438\u0442\u044c") }
            }
        }
    }
}
