/*
 * Shows the fallback state when an AI job returned plain text instead of questions: a warning, a
 * hint, a truncated preview of the raw reply and a button. The button runs saveMaterial, which
 * stores the full reply through vm.saveMaterial and then calls vm.cancelAi. The topic state is
 * read only when the button is clicked, so the title reflects whatever the user has typed by then.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lannerel.journalteacher.data.AiJobDto

// AiFallback-контент: текст-сообщение + raw-preview ответа + кнопка сохранения как материала.
internal class AiFallbackContent(
    private val rawJob: AiJobDto,
    private val vm: MainViewModel,
    private val topic: MutableState<String>
) {

    // Сохраняет сырой ответ как материал (заголовок — первые 60 символов темы) и вызывает cancelAi.
    private fun saveMaterial(
        vm: MainViewModel,
        rawJob: AiJobDto,
        topicState: MutableState<String>
    ) {
        // Example: an 80-character topic gives a 60-character title, while an empty or
        // whitespace-only topic falls back to the default title.
        val sequence = topicState.value.take(60)
        val s = if (sequence.isBlank()) {
            "Материал от нейросети"
        } else {
            sequence
        }
        val raw = rawJob.raw
        // A null raw reply is still saved, as an empty string, rather than the save being skipped.
        vm.saveMaterial(s, raw ?: "", 0L)
        vm.cancelAi()
    }

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(
            text = "Нейросеть ответила текстом, а не вопросами",
            color = warn,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "Так бывает, если просьба сложнее теста. Уточните формулировку "
                + "(например: «10 вопросов с четырьмя вариантами») или "
                + "сохраните текст как учебный материал.",
            fontSize = 11.sp,
            lineHeight = 15.sp,
            color = ink3
        )
        Spacer(Modifier.height(6.dp))
        val raw = rawJob.raw
        // Only this preview is cut to 1500 characters; saveMaterial still stores the whole reply.
        val truncated = (raw ?: "").take(1500)
        Text(
            text = truncated,
            fontSize = 12.sp,
            lineHeight = 17.sp,
            color = ink2
        )
        TextButton(
            onClick = { saveMaterial(vm, rawJob, topic) },
            content = `ComposableSingletons$TaskBuilderKt`.`lambda-2`
        )
    }
}
