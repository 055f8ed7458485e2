package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lannerel.journalteacher.data.SubmissionDetailDto

/** A learner's submission: totals, then each question with the answer given and the right one. */
@Composable
fun SubmissionPage(sub: SubmissionDetailDto, onBack: () -> Unit) {
    SectionPage("РАБОТА УЧЕНИКА", sub.student_name, sub.task_title, onBack, false) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                AppCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Попытка ${sub.attempt} · " + formatPoints(sub.score) + " из " + formatPoints(sub.max_score) + " · ${sub.percent}%", color = ink)
                            Text("${sub.finished} · ${sub.duration}" + (if (sub.late) " · с опозданием" else ""), color = ink3, fontSize = 11.sp)
                            if (sub.leaves > 0) Text("Уходил из приложения: ${sub.leaves} раз, ${sub.away_seconds} с", color = warn, fontSize = 11.sp)
                        }
                        MarkPill(sub.mark, true)
                    }
                }
            }
            items(sub.details, key = { it.question_id }) { q ->
                AppCard {
                    Text("${q.number}. ${q.text}", color = ink, fontWeight = FontWeight.SemiBold)
                    Text("Ответ: " + q.answer.ifBlank { "—" }, color = if (q.correct) good else bad, fontSize = 13.sp)
                    if (!q.correct && q.right.isNotBlank()) Text("Верно: " + q.right, color = ink2, fontSize = 13.sp)
                    Text(formatPoints(q.got) + " из " + formatPoints(q.points), color = ink3, fontSize = 11.sp)
                }
            }
        }
    }
}
