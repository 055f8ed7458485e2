package ru.lannerel.journalteacher

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Grading
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lannerel.journalteacher.data.IssueDto

/** The teacher's Results tab: issued works of the selected pair, a work's results, a submission, reissue. */
@Composable
fun ResultsScreen(vm: MainViewModel) {
    val pairs by vm.pairs.collectAsState()
    val pair by vm.selectedPair.collectAsState()
    val issues by vm.issues.collectAsState()
    val submission by vm.submissionDetail.collectAsState()
    var openId by rememberSaveable { mutableLongStateOf(0L) }
    var reissueId by rememberSaveable { mutableLongStateOf(0L) }
    var showHidden by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(pair) { vm.refreshIssues(pair) }
    LaunchedEffect(openId) { if (openId > 0) vm.loadIssueResults(openId) }
    val open = issues.firstOrNull { it.id == openId }
    val reissue = issues.firstOrNull { it.id == reissueId }
    val shown = submission
    when {
        shown != null -> SubmissionPage(shown, onBack = vm::clearSubmission)
        reissue != null -> ReissuePage(vm, reissue, onBack = { reissueId = 0 }, onDone = { reissueId = 0; openId = 0 })
        open != null -> IssueResultsPage(vm, open, onBack = { openId = 0; vm.clearIssueResults() }, onReissue = { reissueId = open.id })
        else -> Column(Modifier.fillMaxSize()) {
            Column(Modifier.padding(12.dp)) {
                SimpleSelector(
                    "Класс",
                    pairs.firstOrNull { it.key == pair }?.let { "${it.className} · ${it.subjectName}" } ?: "все",
                    pairs.map { it.key to "${it.className} · ${it.subjectName}" },
                ) { vm.selectPair(it) }
                Chip("Скрытые", showHidden, true) { showHidden = !showHidden }
            }
            val list = issues.filter { it.hidden == showHidden }.sortedWith(IssueIdDescendingComparator())
            if (list.isEmpty()) EmptyState(Icons.Outlined.Grading, "Выданных работ нет", "")
            LazyColumn(
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(list, key = { it.id }) { issue -> IssueCard(issue) { openId = issue.id } }
            }
        }
    }
}

@Composable
private fun IssueCard(issue: IssueDto, onClick: () -> Unit) {
    SectionCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Text(issue.title, color = if (issue.archived) ink3 else ink, fontWeight = FontWeight.SemiBold)
        Text("${issue.class_name} · ${issue.subject_name} · ${issue.opens} — ${issue.closes}", color = ink3, fontSize = 11.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(top = 4.dp)) {
            Tag("сдали ${issue.done} из ${issue.total}", ink2, surface2)
            when (issue.state) {
                "revoked" -> Tag("отозвано", bad, badBg)
                "upcoming" -> Tag("скоро", ink2, softBlue)
                "finished" -> Tag("завершено", ink2, surface2)
                else -> Tag("идёт", good, goodBg)
            }
            if (issue.archived) Tag("в архиве", ink3, surface2)
            if (issue.in_journal > 0) Tag("в журнале", good, goodBg)
        }
    }
}
