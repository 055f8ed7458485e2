/*
 * Shows the results of one issued work and the actions on it. Results come from vm.issueResults,
 * which is shared view-model state, and are used only when they belong to this issue. Two flows
 * drive the busy state: vm.busy covers the whole view model, and this issue's presence in
 * vm.issueBusyIds disables its action buttons. The lesson for moving marks into the journal comes
 * from the user's pick, an earlier move or the lesson list. Local choices are kept per issue with
 * rememberSaveable.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lannerel.journalteacher.data.IssueDto
import java.time.LocalDate

/** One work's results: summary, move to the journal, actions on the work, a row per learner. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun IssueResultsPage(vm: MainViewModel, issue: IssueDto, onBack: () -> Unit, onReissue: () -> Unit) {
    val busy by vm.busy.collectAsState()
    val busyIds by vm.issueBusyIds.collectAsState()
    val loaded by vm.issueResults.collectAsState()
    // The shared flow may still hold another work's results; those are ignored until results for
    // this id arrive.
    val results = loaded?.takeIf { it.issue?.id == issue.id }
    // Keyed on the issue id, so switching works resets the lesson choice, the switch and the
    // dialog; rememberSaveable keeps them across configuration changes. A lessonId of 0 means no
    // pick yet.
    var lessonId by rememberSaveable(issue.id) { mutableLongStateOf(0L) }
    var twos by rememberSaveable(issue.id) { mutableStateOf(false) }
    var confirmDelete by rememberSaveable(issue.id) { mutableStateOf(false) }
    val working = issue.id in busyIds
    // The lesson of an earlier move, else the latest lesson up to today.
    val today = LocalDate.now().toString()
    // The lesson is taken in this order: the user's pick, then the lesson of an earlier move, then
    // the lesson with the latest date not after today. Dates are compared as strings with today's
    // ISO date, which follows date order when lesson dates use the same format. If no lesson
    // qualifies, the value is 0 and the transfer button stays disabled.
    val lesson = lessonId.takeIf { it > 0 } ?: results?.work?.lesson_id?.takeIf { it > 0 }
        ?: results?.lessons?.filter { it.date <= today }?.maxByOrNull { it.date }?.id ?: 0L

    SectionPage("РЕЗУЛЬТАТЫ", issue.title, "${issue.class_name} · ${issue.subject_name}", onBack, busy || working) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                AppCard {
                    val s = results?.summary
                    // Counts fall back to the issue's own numbers until the summary loads. A
                    // missing average counts as -1, so the percentage shows only for 0 or more,
                    // and in that case s is non-null.
                    Text("Сдали ${s?.done ?: issue.done} из ${s?.total ?: issue.total}" +
                        (if ((s?.avg ?: -1) >= 0) " · средний результат ${s!!.avg}%" else ""), color = ink)
                    Text("${issue.opens} — ${issue.closes}", color = ink3, fontSize = 11.sp)
                }
            }
            if (results != null) item {
                AppCard {
                    Text("В ЖУРНАЛ", color = ink3, fontSize = 11.sp)
                    results.work?.transfer_lessons?.let { Text("Перенесено на урок $it: ${results.work.transfer_count}", color = good, fontSize = 12.sp) }
                    SimpleSelector(
                        "Урок",
                        results.lessons.firstOrNull { it.id == lesson }?.let { "${it.date} · ${it.topic}" } ?: "выберите",
                        results.lessons.map { it.id.toString() to "${it.date} · ${it.topic}" },
                    ) { lessonId = it.toLong() }
                    SwitchRow("Двойки не сдавшим", twos) { twos = it }
                    // Moving needs a chosen lesson and no running view-model call.
                    Button(
                        onClick = { vm.transferWork(issue.id, lesson, twos, twos) },
                        Modifier.fillMaxWidth(),
                        enabled = lesson > 0 && !busy,
                    ) { Text("Перенести в журнал") }
                }
            }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedButton(onClick = onReissue, enabled = !working) { Text("Выдать снова") }
                    // Each toggle passes the current flag or its opposite to the view model. The
                    // labels read the issue passed in, so they change only when the caller passes
                    // an updated issue.
                    OutlinedButton(onClick = { vm.archiveWork(issue.id, issue.archived) }, enabled = !working) {
                        Text(if (issue.archived) "Из архива" else "В архив")
                    }
                    OutlinedButton(onClick = { vm.setIssueHidden(issue, !issue.hidden) }, enabled = !working) {
                        Text(if (issue.hidden) "Показать" else "Скрыть")
                    }
                    OutlinedButton(onClick = { vm.setIssueRevoked(issue, !issue.revoked) }, enabled = !working) {
                        Text(if (issue.revoked) "Вернуть" else "Отозвать")
                    }
                    OutlinedButton(onClick = { confirmDelete = true }, enabled = !working) { Text("Удалить", color = bad) }
                }
            }
            // Rows are keyed by learner. A row with no submission (id 0 or less) is not clickable,
            // though its content can still request a submission by id.
            items(results?.results.orEmpty(), key = { it.student_id }) { row ->
                SectionCard(Modifier.fillMaxWidth().clickable(enabled = row.submission_id > 0) { vm.loadSubmission(row.submission_id) }) {
                    IssueResultRowContent(row) { vm.loadSubmission(it) }
                }
            }
        }
    }
    // The dialog closes before the delete starts, and onBack is handed to deleteIssue rather than
    // called here.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Удалить работу «${issue.title}»?") },
            text = { Text("Результаты учеников будут удалены.") },
            confirmButton = { TextButton(onClick = { confirmDelete = false; vm.deleteIssue(issue, onBack) }) { Text("Удалить") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Отмена") } },
        )
    }
}
