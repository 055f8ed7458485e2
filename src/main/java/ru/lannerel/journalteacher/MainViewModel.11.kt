package ru.lannerel.journalteacher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.IssueDto
import ru.lannerel.journalteacher.data.IssueResultsResponse
import ru.lannerel.journalteacher.data.JournalRepository

/**
 * View model that holds the teacher's journal state: hiding, reissuing and deleting
 * tasks, and working out a task's state from its dates.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    val message = MutableStateFlow("")
    val repo = JournalRepository(application)
    // Выбранные фильтры — значения по умолчанию для loadReport.
    private val selectedPair = MutableStateFlow("")
    private val selectedPeriod = MutableStateFlow(2L)
    private val _issues = MutableStateFlow<List<IssueDto>>(emptyList())
    private val _issueResults = MutableStateFlow<IssueResultsResponse?>(null)

    /**
     * Переключить видимость задания ([hidden] — скрыть или вернуть).
     * Сохраняется на сервере; локально список сразу обновляется.
     */
    fun setIssueHidden(issue: IssueDto, hidden: Boolean) = viewModelScope.launch {
        issueBusyIds.value = issueBusyIds.value + issue.id
        // runCatching catches failures here, so the id is always removed from issueBusyIds again
        // below.
        runCatching { repo.hideIssue(issue.id, hidden) }
            .onSuccess {
                _issues.value = _issues.value.map {
                    if (it.id == issue.id) it.copy(hidden = hidden) else it
                }
                message.value = if (hidden)
                    "«${issue.title}» скрыто из списка — найти его можно в фильтре «Скрытые»"
                else "«${issue.title}» снова в списке"
            }
            .onFailure { message.value = it.message ?: "Не удалось изменить задание" }
        issueBusyIds.value = issueBusyIds.value - issue.id
    }

    /**
     * Выдать задание снова с новыми настройками. Обновлённый список заданий
     * класса подтягивается с сервера.
     */
    fun reissue(issue: IssueDto, opens: String, closes: String,
                minutes: Int, attempts: Int, shuffle: Boolean,
                showAnswers: Boolean, strictTime: Boolean,
                oneByOne: Boolean, onlyMissing: Boolean,
                hideOld: Boolean,
                onDone: () -> Unit) = viewModelScope.launch {
        busy.value = true
        runCatching {
            repo.reissue(issue.id, opens, closes, minutes, attempts,
                shuffle, showAnswers, strictTime, oneByOne, onlyMissing, hideOld)
        }.onSuccess {
            message.value = "«${issue.title}» выдано снова: " +
                if (it.targeted) "учеников — ${it.students}" else "всему классу"
            // A failed reload is ignored. The reissue already succeeded, so the message stays and
            // onDone still runs.
            runCatching { repo.loadIssues(issue.pair) }
                .onSuccess { fresh -> _issues.value = (fresh + _issues.value.filter { it.pair != issue.pair }).sortedByDescending { it.id } }
            onDone()
        }.onFailure { message.value = it.message ?: "Не удалось выдать задание снова" }
        busy.value = false
    }

    /** Удалить задание. Загруженные результаты этого задания тоже сбрасываются. */
    fun deleteIssue(issue: IssueDto, onDone: () -> Unit = {}) = viewModelScope.launch {
        issueBusyIds.value = issueBusyIds.value + issue.id
        runCatching { repo.deleteIssue(issue.id) }
            .onSuccess {
                _issues.value = _issues.value.filterNot { it.id == issue.id }
                // Results are cleared only when the loaded ones belong to the deleted task.
                if (_issueResults.value?.issue?.id == issue.id) clearIssueResults()
                message.value = "Задание «${issue.title}» удалено"
                onDone()
            }
            .onFailure { message.value = it.message ?: "Не удалось удалить задание" }
        issueBusyIds.value = issueBusyIds.value - issue.id
    }

    /** Состояние задания по датам. */
    private fun stateByDates(i: IssueDto): String {
        // LocalDate.toString() gives ISO yyyy-MM-dd, so this works as a date comparison only if
        // opens and closes use that same format. A blank value means no bound on that side.
        val today = LocalDate.now().toString()
        return when {
            // Checked before closes, so a task that has not opened yet is "upcoming" even if its
            // closes date has already passed.
            i.opens.isNotBlank() && i.opens > today -> "upcoming"
            i.closes.isNotBlank() && i.closes < today -> "finished"
            else -> "active"
        }
    }

}
