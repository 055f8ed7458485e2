package ru.lannerel.journalteacher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.IssueDto
import ru.lannerel.journalteacher.data.IssueResultsResponse
import ru.lannerel.journalteacher.data.JournalRepository
import ru.lannerel.journalteacher.data.SubmissionDetailDto

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val repo: JournalRepository
    val message: MutableStateFlow<String>

    private var _issues = MutableStateFlow<List<IssueDto>>(emptyList())

    private var _issueResults = MutableStateFlow<IssueResultsResponse?>(null)
    private var _submissionDetail = MutableStateFlow<SubmissionDetailDto?>(null)

    private var lastIssuesPair: String? = null;

fun issueTask(pair: String, taskId: Long, opens: String, closes: String,
              minutes: Int, attempts: Int, shuffle: Boolean, showAnswers: Boolean,
              strictTime: Boolean, oneByOne: Boolean): Job =
    viewModelScope.launch {
        // busy is reset after the request on both success and failure.
        busy.value = true
        runCatching {
            repo.issueTask(pair, taskId, opens, closes, minutes, attempts, shuffle, showAnswers, strictTime, oneByOne)
        }.onSuccess {
            message.value = "Задание выдано классу"
            // Reloads the list with the default empty pair, not the pair just issued to.
            refreshIssues()
        }.onFailure { e ->
            message.value = e.message ?: "Не удалось выдать задание"
        }
        busy.value = false
    }

fun refreshIssues(pair: String = ""): Job =
    viewModelScope.launch {
        // Recorded before the request, so it is kept even if loading fails.
        lastIssuesPair = pair
        runCatching { repo.loadIssues(pair) }
            .onSuccess {
                _issues.value = it
                // online follows only the last list load: true on success, false on any failure.
                online.value = true
            }.onFailure { e ->
                online.value = false
                message.value = e.message ?: "Не удалось получить задания"
            }
    }

fun loadIssueResults(issueId: Long): Job =
    viewModelScope.launch {
        // Clears the previous issue's results first so they are not shown while the new ones load.
        _issueResults.value = null
        busy.value = true
        runCatching { repo.loadIssueResults(issueId) }
            .onSuccess { _issueResults.value = it }
            .onFailure { e -> message.value = e.message ?: "Не удалось получить результаты" }
        busy.value = false
    }

/**
 * Drops the opened submission together with the results.
 */
fun clearIssueResults() { _issueResults.value = null; _submissionDetail.value = null }

fun loadSubmission(submissionId: Long): Job =
    viewModelScope.launch {
        runCatching { repo.loadSubmissionDetail(submissionId) }
            .onSuccess { _submissionDetail.value = it }
    }

fun clearSubmission() { _submissionDetail.value = null }

fun transferIssueMarks(issueId: Long, lessonId: Long): Job =
    viewModelScope.launch {
        runCatching { repo.transferIssueMarks(issueId, lessonId) }
    }

fun setIssueRevoked(issue: IssueDto, revoked: Boolean): Job =
    viewModelScope.launch {
        // Marks this issue as in progress. The id is removed after the request whether it
        // succeeded or failed.
        issueBusyIds.value = issueBusyIds.value + issue.id
        runCatching { repo.setIssueRevoked(issue.id, revoked) }
            .onSuccess {
                // Updates only the matching entry in place instead of reloading the list.
                // Un-revoking recomputes the state from its dates with stateByDates.
                _issues.value = _issues.value.map {
                    if (it.id == issue.id) it.copy(state = if (revoked) "revoked" else stateByDates(it), revoked = revoked) else it
                }
                message.value = if (revoked) "Задание «${issue.title}» отозвано — ученики его больше не видят"
                else "Задание «${issue.title}» снова доступно классу"
            }.onFailure { e ->
                message.value = e.message ?: "Не удалось изменить задание"
            }
        issueBusyIds.value = issueBusyIds.value - issue.id
    }
}
