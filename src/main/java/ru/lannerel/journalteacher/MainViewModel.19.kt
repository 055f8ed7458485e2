package ru.lannerel.journalteacher

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.CheckStatusResponse
import ru.lannerel.journalteacher.data.JournalRepository
import ru.lannerel.journalteacher.data.NewsDto
import ru.lannerel.journalteacher.data.ProfileDto
import ru.lannerel.journalteacher.data.SavedAccount

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val repo: JournalRepository
    val message: MutableStateFlow<String?>
    val savedAccounts: MutableStateFlow<List<SavedAccount>>
    private val selectedPair: MutableStateFlow<String>
    private val _news = MutableStateFlow<List<NewsDto>>(emptyList())
    private val _checkStatus = MutableStateFlow<CheckStatusResponse?>(null)
    val checkStatus: StateFlow<CheckStatusResponse?> = _checkStatus
    private val _profile = MutableStateFlow<ProfileDto?>(null)
    private var checkJob: Job? = null

    fun refreshProfile(): Job = viewModelScope.launch {
        // A failed load is ignored, and the last loaded profile stays in place.
        runCatching { repo.loadProfile() }.onSuccess { _profile.value = it }
    }

    fun changePassword(old: String, new: String): Job = viewModelScope.launch {
        busy.value = true
        runCatching { repo.changePassword(old, new) }.onSuccess {
            message.value = "Пароль изменён. Войдите заново."
            // The token is dropped before savedAccounts is re-read, so the refreshed list reflects
            // its removal.
            repo.prefs.forgetSavedToken(repo.prefs.userId)
            savedAccounts.value = repo.savedAccounts()
            loggedIn.value = false
        }.onFailure { message.value = it.message ?: "Не удалось изменить пароль" }
        // Reached after both success and failure, since runCatching catches the error.
        busy.value = false
    }

    fun refreshNews(): Job = viewModelScope.launch {
        runCatching { repo.loadNews() }.onSuccess { _news.value = it }
    }

    fun prepareCheck(pair: String = selectedPair.value): Job = viewModelScope.launch { runPrepareCheck(pair) }

    fun startPhotoCheck(uri: Uri, pair: String, studentId: Long, lessonId: Long?, taskId: Long?, what: String) {
        // Cancelling the previous job leaves a single poll loop writing checkStatus and checkBusy.
        checkJob?.cancel()
        checkJob = viewModelScope.launch {
            checkBusy.value = true
            _checkStatus.value = null
            // 0 means no job id exists yet while the photo is still uploading.
            checkJobId.value = 0L
            val jid = runCatching { repo.startCheck(uri, pair, studentId, lessonId, taskId, what) }.getOrElse {
                message.value = it.message ?: "Не удалось отправить фотографию"
                checkBusy.value = false
                return@launch
            }
            checkJobId.value = jid
            // Poll the check status until it leaves the "in progress" state or attempts run out
            repeat(100) {
                val status = runCatching { repo.checkStatus(jid) }.getOrElse {
                    message.value = it.message ?: "Не удалось получить результат проверки"
                    checkBusy.value = false
                    return@launch
                }
                _checkStatus.value = status
                // Any status other than the exact string "работаем" ends polling, including values
                // not known here.
                if (status.status != "работаем") {
                    checkBusy.value = false
                    return@launch
                }
                delay(2500)
            }
            // Reached only after 100 polls all returned "работаем", roughly 250 seconds of waiting
            // (100 × 2.5 s).
            checkBusy.value = false
            message.value = "Проверка заняла слишком много времени"
        }
    }

    companion object {
    }
}
