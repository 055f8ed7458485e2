package ru.lannerel.journalteacher

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Does nothing for a non-positive issue or lesson id, and busy is left unchanged.
 */
fun MainViewModel.transferIssueMarks(issueId: Long, lessonId: Long) {
    viewModelScope.launch {
        if (issueId <= 0L || lessonId <= 0L) return@launch
        busy.value = true
        // On failure, shows the error text (or a fallback) and clears busy before returning.
        val response = runCatching {
            repo.transferIssueMarks(issueId, lessonId)
        }.getOrElse {
            message.value = it.message ?: "Не удалось перенести оценки"
            busy.value = false
            return@launch
        }
        message.value = response.message.ifBlank { "Оценки перенесены в журнал" }
        // Reloading results and the journal is best effort; failures are ignored and busy is still
        // cleared.
        runCatching { repo.loadIssueResults(issueId) }
            .onSuccess { _issueResults.value = it }
        runCatching {
            val pair = selectedPair.value
            val period = selectedPeriod.value.toLong()
            if (pair.isNotBlank() && period > 0) repo.refreshJournal(pair, period)
        }
        busy.value = false
    }
}
