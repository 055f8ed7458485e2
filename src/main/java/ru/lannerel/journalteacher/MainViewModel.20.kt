package ru.lannerel.journalteacher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.CheckStatusResponse
import ru.lannerel.journalteacher.data.DiaryResponse
import ru.lannerel.journalteacher.data.JournalRepository
import ru.lannerel.journalteacher.data.LearnerIssueDto
import ru.lannerel.journalteacher.data.LearnerWorkDto
import ru.lannerel.journalteacher.data.LearnerWorkResultDto

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val repo = JournalRepository(application.applicationContext)

    val message = MutableStateFlow("")

    private val _checkStatus = MutableStateFlow<CheckStatusResponse?>(null)
    private val checkJobId = MutableStateFlow(0L)
    private val _diary = MutableStateFlow(DiaryResponse())
    private val _learnerIssues = MutableStateFlow<List<LearnerIssueDto>>(emptyList())
    private val _learnerWork = MutableStateFlow<LearnerWorkDto?>(null)
    private val _learnerWorkResult = MutableStateFlow<LearnerWorkResultDto?>(null)

    fun savePhotoCheck(jobId: Long, grade: String, comment: String) = viewModelScope.launch {
        busy.value = true
        // runCatching catches every failure, so busy is reset on both paths.
        runCatching { repo.saveCheck(jobId, grade, comment) }
            .onSuccess {
                message.value = "Проверка сохранена"
                refresh()
            }
            .onFailure { message.value = it.message ?: "Не удалось сохранить проверку" }
        busy.value = false
    }

    fun clearCheckResult() {
        _checkStatus.value = null
        // Status and job id are reset together; 0 is also checkJobId's starting value.
        checkJobId.value = 0L
    }

    fun refreshDiary(periodId: Long = 0) = viewModelScope.launch {
        busy.value = true
        runCatching { repo.loadDiary(periodId) }
            .onSuccess {
                _diary.value = it
                // Only the diary load sets online; other requests leave it unchanged.
                online.value = true
            }
            .onFailure {
                online.value = false
                message.value = it.message ?: "Не удалось обновить дневник"
            }
        busy.value = false
    }

    fun refreshLearnerIssues() = viewModelScope.launch {
        // This does not set busy, so it can run alongside other loads.
        runCatching { repo.loadLearnerIssues() }
            .onSuccess { _learnerIssues.value = it }
            .onFailure { message.value = it.message ?: "Не удалось получить задания" }
    }

    fun startLearnerWork(issueId: Long) = viewModelScope.launch {
        busy.value = true
        // Clearing the old result first lets reportWorkPresence send updates for the new work and
        // keeps a previous result from showing.
        _learnerWorkResult.value = null
        runCatching { repo.startLearnerWork(issueId) }
            .onSuccess {
                _learnerWork.value = it
            }
            .onFailure { message.value = it.message ?: "Не удалось открыть задание" }
        busy.value = false
    }

    fun submitLearnerWork(answers: Map<String, Any>) = viewModelScope.launch {
        // With no open work, nothing is sent and busy is not touched.
        val work = _learnerWork.value ?: return@launch
        busy.value = true
        runCatching { repo.submitLearnerWork(work, answers) }
            .onSuccess {
                _learnerWorkResult.value = it
                // This launches a separate coroutine, so busy is cleared before the issue list
                // arrives.
                refreshLearnerIssues()
            }
            .onFailure { message.value = it.message ?: "Не удалось отправить работу" }
        busy.value = false
    }

    // Only reported while a work is open and not yet submitted.
    fun reportWorkPresence(away: Boolean) = viewModelScope.launch {
        val work = _learnerWork.value ?: return@launch
        if (_learnerWorkResult.value != null) return@launch
        repo.reportWorkPresence(work.submission, away)
    }

    companion object
}
