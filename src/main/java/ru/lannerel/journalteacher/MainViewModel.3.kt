package ru.lannerel.journalteacher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.JournalRepository
import ru.lannerel.journalteacher.data.SavedAccount

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val repo = JournalRepository(application)

    val message = MutableStateFlow("")
    val online = MutableStateFlow(true)
    val securitySetupPending = MutableStateFlow(false)
    val savedAccounts = MutableStateFlow<List<SavedAccount>>(emptyList())
    private val selectedPair = MutableStateFlow("")
    private val selectedPeriod = MutableStateFlow(0L)
    private val selectedLesson = MutableStateFlow(0L)

    fun addAccount(login: String, password: String) = viewModelScope.launch {
        // Ignores new requests while another login or switch is running. busy is cleared after
        // either outcome of the fold.
        if (busy.value) return@launch
        // Unsynced changes belong to the current account and must be sent first
        if (repo.pendingOperationCount() > 0) {
            message.value = "Перед добавлением другого аккаунта синхронизируйте текущие изменения."
            return@launch
        }
        busy.value = true
        repo.login(login, password).fold({
            online.value = true
            loggedIn.value = true
            appLocked.value = false
            savedAccounts.value = repo.savedAccounts()
            userRole.value = repo.prefs.userRole
            // A newly added account starts with the prompt undismissed, so it appears whenever the
            // lock or the PIN is missing.
            repo.prefs.securityPromptDismissed = false
            securitySetupPending.value = !repo.prefs.lockEnabled || !repo.prefs.hasPin()
            refreshForActiveAccount()
        }, { message.value = it.message ?: "Не удалось добавить аккаунт" })
        busy.value = false
    }

    fun switchAccount(userId: Long) = viewModelScope.launch {
        // Switching to the already active account does nothing.
        if (busy.value || userId == repo.prefs.userId) return@launch
        busy.value = true
        repo.switchAccount(userId).fold({
            online.value = true
            loggedIn.value = true
            appLocked.value = false
            savedAccounts.value = repo.savedAccounts()
            userRole.value = repo.prefs.userRole
            // Unlike adding, switching keeps this account's earlier dismissal. The prompt shows
            // only if the lock and PIN are not both set up and the user has not dismissed it.
            securitySetupPending.value = !(repo.prefs.lockEnabled && repo.prefs.hasPin()) && !repo.prefs.securityPromptDismissed
            refreshForActiveAccount()
            message.value = "Аккаунт переключён: ${repo.prefs.userName}"
        }, { message.value = it.message ?: "Не удалось переключить аккаунт" })
        busy.value = false
    }

    fun removeSavedAccount(userId: Long) = viewModelScope.launch {
        // A repository failure becomes a message instead of escaping the coroutine.
        runCatching { repo.removeSavedAccount(userId) }
            .fold(
                { savedAccounts.value = repo.savedAccounts() },
                { message.value = it.message ?: "Не удалось удалить аккаунт" }
            )
    }

    fun dismissSecuritySetup() {
        repo.prefs.securityPromptDismissed = true
        securitySetupPending.value = false
    }

    fun logout() = viewModelScope.launch {
        // Logout is refused while unsynced operations remain, so the user must sync first.
        if (repo.pendingOperationCount() > 0) {
            message.value = "Есть несинхронизированные изменения. Сначала подключитесь к интернету и выполните синхронизацию."
            return@launch
        }
        repo.logout()
        repo.clearSharedFiles()
        userRole.value = ""
        appLocked.value = false
        securitySetupPending.value = false
        savedAccounts.value = repo.savedAccounts()
        loggedIn.value = false
    }

    /**
     * Changing the pair or period resets the lesson to 0 and saves it before binding. A refresh
     * runs only when online.
     */
    fun selectPair(key: String) { repo.prefs.selectedPair = key; repo.prefs.selectedLesson = 0L; repo.prefs.saveCurrentAccount(); selectedPair.value = key; selectedLesson.value = 0L; bindPair(); if (online.value) refresh() }
    fun selectPeriod(id: Long) { repo.prefs.selectedPeriod = id; repo.prefs.selectedLesson = 0L; repo.prefs.saveCurrentAccount(); selectedPeriod.value = id; selectedLesson.value = 0L; bindPair(); if (online.value) refresh() }
    /**
     * Selecting a lesson only rebinds. It never triggers a refresh.
     */
    fun selectLesson(id: Long) { repo.prefs.selectedLesson = id; repo.prefs.saveCurrentAccount(); selectedLesson.value = id; bindLesson() }

    companion object
}
