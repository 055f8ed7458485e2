package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.PeriodEntity
import ru.lannerel.journalteacher.data.ReportRowDto

/** The final-mark tile of a report row: the final, else the suggested one in a muted colour. */
@Composable
internal fun ReportRowSurfaceContent(row: ReportRowDto) {
    Box(Modifier.fillMaxSize().semantics { contentDescription = "Итоговая отметка: ${row.name}" }, contentAlignment = Alignment.Center) {
        Text(
            row.final.ifBlank { row.suggested.ifBlank { "—" } },
            color = if (row.final.isBlank()) ink3 else ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Tapping a row's tile opens the final-mark picker for that row. */
internal class ReportRowClickAction(
    private val row: ReportRowDto,
    private val finalFor: MutableState<ReportRowDto>,
) : Function0<Unit> {
    override fun invoke() {
        finalFor.value = row
    }
}

/** No row chosen for the picker. */
private val noRow = ReportRowDto(0L, "")

/** Page "report": the final marks of the selected pair for a period, with CSV export. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ReportPage(vm: MainViewModel, periods: State<List<PeriodEntity>>, onBack: () -> Unit) {
    val report by vm.report.collectAsState()
    val busy by vm.reportBusy.collectAsState()
    val query = remember { mutableStateOf("") }
    val finalFor = remember { mutableStateOf(noRow) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val r = report
    SectionPage("ИТОГОВЫЕ ОТМЕТКИ", r?.subject_name.orEmpty(), r?.class_name.orEmpty(), onBack, busy) {
        if (r != null) LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { ReportPeriodItem(r, vm, periods) }
            item {
                Text("Уроков: ${r.lessons} · средний балл класса: ${r.class_avg.ifBlank { "—" }}", color = ink2, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({ vm.setFinalsBySuggested() }, enabled = r.editable && !busy) { Text("Итоговые по среднему") }
                    OutlinedButton({
                        scope.launch {
                            runCatching { loadReportCsv(vm, r) }
                                .onSuccess { shareFile(context, it, "text/csv") }
                                .onFailure { vm.toast(it.message ?: "Не удалось выгрузить ведомость") }
                        }
                    }) { Text("CSV") }
                }
            }
            item { ReportQueryItem(query) }
            items(r.rows.filter { it.name.contains(query.value.trim(), true) }, key = { it.student_id }) { row ->
                val content = remember(row, r) { ReportRowSectionContent(row, r, finalFor) }
                SectionCard(Modifier.fillMaxWidth()) { with(content) { Content() } }
            }
        }
    }

    val row = finalFor.value
    if (row.student_id != 0L) {
        val close = { finalFor.value = noRow }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(row.name) },
            text = {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("5", "4", "3", "2").forEach { v ->
                        FilledTonalButton({ close(); vm.setFinalMark(row.student_id, v) }) { Text(v) }
                    }
                    if (row.suggested.isNotBlank()) Text("по среднему: ${row.suggested}", color = ink3, fontSize = 12.sp)
                }
            },
            confirmButton = { TextButton(close) { Text("Отмена") } },
            dismissButton = {
                if (row.final.isNotBlank()) TextButton({ close(); vm.setFinalMark(row.student_id, "") }) { Text("Снять") }
            },
        )
    }
}
