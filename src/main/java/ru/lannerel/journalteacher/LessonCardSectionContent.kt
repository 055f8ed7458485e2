/*
 * Renders a lesson card body in two forms: a read-only summary taken straight from a
 * LessonCardDto, and an editable form held in a callable class. The form writes keystrokes into
 * topic and homework MutableStates. It relies on the dirty flag passed in by its caller to decide
 * whether reset and save are offered. Saving hands every shared state, the coroutine scope and the
 * lesson id to saveLessonCard.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.lannerel.journalteacher.data.LessonCardDto

/**
 * readonly_reason is always shown. Topic, homework and teacher lines appear only when non-blank,
 * each in a lighter shade and smaller spacing.
 */
@Composable
internal fun ColumnScope.lessonCardSectionContent(c: LessonCardDto) {
    Text(c.readonly_reason, color = ink2, fontWeight = FontWeight.SemiBold)
    if (c.topic.isNotBlank()) {
        Text("Тема: ${c.topic}", color = ink, modifier = Modifier.padding(top = 6.dp))
    }
    if (c.homework.isNotBlank()) {
        Text("ДЗ: ${c.homework}", color = ink2, modifier = Modifier.padding(top = 4.dp))
    }
    if (c.teacher_name.isNotBlank()) {
        Text(
            "Учитель: ${c.teacher_name}",
            color = ink3,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * Section body of the lesson card: topic and homework editors, an edit hint,
 * and a row with the reset and save actions.
 */
internal class LessonCardSectionContent(
    private val topicState: MutableState<String>,
    private val homeworkState: MutableState<String>,
    private val card: LessonCardDto,
    private val dirty: Boolean,
    private val cardState: MutableState<LessonCardDto>,
    private val busyState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val vm: MainViewModel,
    private val errorState: MutableState<String>,
    private val lessonId: Long,
) {
    @Composable
    operator fun invoke(sectionScope: ColumnScope) {
        // Longer input is cut rather than rejected, so pasting 520 characters keeps the first 500.
        OutlinedTextField(
            value = topicState.value,
            onValueChange = { v -> topicState.value = v.take(500) },
            modifier = Modifier.fillMaxWidth(),
            label = `ComposableSingletons$SchoolScreensKt`.`lambda-3`
        )
        Spacer(Modifier.height(8.dp))
        // Homework gets a larger 2000-character cap and starts two lines tall.
        OutlinedTextField(
            value = homeworkState.value,
            onValueChange = { v -> homeworkState.value = v.take(2000) },
            modifier = Modifier.fillMaxWidth(),
            label = `ComposableSingletons$SchoolScreensKt`.`lambda-4`,
            minLines = 2
        )
        // edit_days is spliced into the sentence, so a value of 7 produces "в течение 7 дней".
        Text(
            "Тему проведённого урока можно исправить в течение " + card.edit_days + " дней. Если тема изменена вручную, строка КТП больше не засчитывается этому уроку.",
            modifier = Modifier.padding(top = 6.dp),
            color = ink3,
            fontSize = 11.sp,
            lineHeight = 15.sp
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Reset appears only when there are unsaved edits. It puts the card's stored topic and
            // homework back into the fields.
            if (dirty) {
                TextButton(
                    onClick = {
                        topicState.value = card.topic
                        homeworkState.value = card.homework
                    },
                    content = `ComposableSingletons$SchoolScreensKt`.`lambda-5`
                )
            }
            // The weighted spacer pushes the save button to the row's far end whether or not reset
            // is shown.
            Spacer(Modifier.weight(1f))
            // Enabled only when something changed and no save is running, which prevents a second
            // submit while one is in flight.
            Button(
                onClick = { saveLessonCard(scope, cardState, busyState, vm, homeworkState, topicState, errorState, lessonId) },
                enabled = dirty && !busyState.value,
                colors = ButtonDefaults.buttonColors(containerColor = deep),
                content = { LessonCardSaveLabel(dirty) }
            )
        }
    }
}
