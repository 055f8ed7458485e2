/*
 * Renders the waiting state while an AI job builds questions: a spinner beside a title and an
 * elapsed-time line, an indeterminate progress bar beneath, and a button that calls vm.cancelAi.
 * The job is held as a fixed value, so the seconds shown change only when a new instance is built
 * with a fresher AiJobDto and recomposed.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lannerel.journalteacher.data.AiJobDto

// AiLoading-контент: спиннер + лейблы + кнопка отмены ожидания (vm.cancelAi()).
internal class AiLoadingContent(
    private val vm: MainViewModel,
    private val rawJob: AiJobDto?
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = deep,
                strokeWidth = 3.dp
            )
            Spacer(Modifier.width(14.dp))
            // weight(1f) lets the text column take the width left after the 28.dp spinner and the
            // 14.dp spacer, so long labels wrap instead of pushing the row wider.
            Column(
                Modifier.weight(1f)
            ) {
                Text(
                    text = "Нейросеть составляет вопросы…",
                    fontWeight = FontWeight.Bold,
                    color = deep
                )
                // Before a job exists, rawJob is null and the line reads 0 seconds.
                Text(
                    text = "Идёт ${rawJob?.seconds ?: 0} с. "
                        + "Обычно от 10 секунд до минуты; большие тесты "
                        + "собираются по частям.",
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                    color = ink3
                )
            }
        }
        // No progress value is passed, so the bar animates indefinitely rather than tracking
        // completion.
        LinearProgressIndicator(
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            color = deep3,
            trackColor = line2
        )
        TextButton(
            onClick = { vm.cancelAi() },
            content = `ComposableSingletons$TaskBuilderKt`.`lambda-1`
        )
    }
}
