package ru.lannerel.journalteacher

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun MainViewModel.transferWork(
    issueId: Long,
    lessonId: Long,
    twos: Boolean,
    attendance: Boolean
) {
    viewModelScope.launch {
        // Also does nothing while busy, so a second call during a transfer is dropped.
        if (issueId <= 0 || lessonId <= 0 || busy.value) return@launch
        busy.value = true
        val response = runCatching {
            repo.transferWork(issueId, lessonId, twos, attendance)
        }.getOrElse {
            message.value = it.message ?: "Не удалось перенести оценки"
            busy.value = false
            return@launch
        }
        // A null or blank server message falls back to the default text.
        message.value = (response.message ?: "").ifBlank { "Оценки перенесены в журнал" }
        runCatching { repo.loadIssueResults(issueId) }.onSuccess { _issueResults.value = it }
        if (response.archived) {
            // Only the matching issue is replaced with an archived copy; the others keep their
            // instances.
            _issues.value = _issues.value.map { if (it.id == issueId) it.copy(archived = true) else it }
        }
        refreshIssues(lastIssuesPair)
        // The journal refreshes only with a non-blank pair and a positive period; any failure is
        // ignored.
        runCatching {
            val pair = selectedPair.value
            val period = selectedPeriod.value.toLong()
            if (pair.isNotBlank() && period > 0) repo.refreshJournal(pair, period)
        }
        busy.value = false
    }
}
