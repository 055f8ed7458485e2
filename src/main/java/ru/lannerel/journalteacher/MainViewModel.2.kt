package ru.lannerel.journalteacher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.AdminClassesResponse
import ru.lannerel.journalteacher.data.AdminDashboardDto
import ru.lannerel.journalteacher.data.AdminUserDto
import ru.lannerel.journalteacher.data.AppVersionResponse
import ru.lannerel.journalteacher.data.DiaryResponse
import ru.lannerel.journalteacher.data.HistoryRowDto
import ru.lannerel.journalteacher.data.JournalRepository
import ru.lannerel.journalteacher.data.LearnerIssueDto
import ru.lannerel.journalteacher.data.LearnerWorkDto
import ru.lannerel.journalteacher.data.LearnerWorkResultDto
import ru.lannerel.journalteacher.data.MaterialDto
import ru.lannerel.journalteacher.data.MyClassResponse
import ru.lannerel.journalteacher.data.ProfileDto
import ru.lannerel.journalteacher.data.SavedAccount
import ru.lannerel.journalteacher.data.WorkMarkDto
import ru.lannerel.journalteacher.data.isNewerVersion

class MainViewModel(app: Application) : AndroidViewModel(app) {
    val repo = JournalRepository(app)

    /**
     * Any non-blank stored token counts as logged in at construction.
     */
    val loggedIn = MutableStateFlow(repo.prefs.token.isNotBlank())
    val userRole = MutableStateFlow("")
    val message = MutableStateFlow<String?>(null)
    val savedAccounts = MutableStateFlow<List<SavedAccount>>(repo.savedAccounts())
    val selectedPair = MutableStateFlow(repo.prefs.selectedPair)
    val selectedPeriod = MutableStateFlow(repo.prefs.selectedPeriod)
    private val selectedLesson = MutableStateFlow(repo.prefs.selectedLesson)

    val checkBusy = MutableStateFlow(false)

    val savingLesson = MutableStateFlow<Long?>(null)

    /**
     * With Eagerly, collection starts as soon as the view model is created, so data is ready
     * before the UI subscribes.
     */
    val history: StateFlow<List<HistoryRowDto>> = repo.observeHistory()
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val materials: StateFlow<List<MaterialDto>> = repo.observeMaterials()
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _myClass = MutableStateFlow<MyClassResponse?>(null)
    val myClass: StateFlow<MyClassResponse?> = _myClass.asStateFlow()
    private val _profile = MutableStateFlow<ProfileDto?>(null)
    val profile: StateFlow<ProfileDto?> = _profile.asStateFlow()
    private val _diary = MutableStateFlow<DiaryResponse?>(null)
    val diary: StateFlow<DiaryResponse?> = _diary.asStateFlow()
    private val _learnerIssues = MutableStateFlow<List<LearnerIssueDto>>(emptyList())
    val learnerIssues: StateFlow<List<LearnerIssueDto>> = _learnerIssues.asStateFlow()
    private val _learnerWork = MutableStateFlow<LearnerWorkDto?>(null)
    val learnerWork: StateFlow<LearnerWorkDto?> = _learnerWork.asStateFlow()
    private val _learnerWorkResult = MutableStateFlow<LearnerWorkResultDto?>(null)
    val learnerWorkResult: StateFlow<LearnerWorkResultDto?> = _learnerWorkResult.asStateFlow()
    private val _adminDashboard = MutableStateFlow<AdminDashboardDto?>(null)
    val adminDashboard: StateFlow<AdminDashboardDto?> = _adminDashboard.asStateFlow()
    private val _adminUsers = MutableStateFlow<List<AdminUserDto>>(emptyList())
    val adminUsers: StateFlow<List<AdminUserDto>> = _adminUsers.asStateFlow()
    private val _adminClasses = MutableStateFlow<AdminClassesResponse?>(null)
    val adminClasses: StateFlow<AdminClassesResponse?> = _adminClasses.asStateFlow()

    val adminBusy = MutableStateFlow(false)
    val scheduleBusy = MutableStateFlow(false)
    val offlineCacheBusy = MutableStateFlow(false)
    val offlineCacheProgress = MutableStateFlow("")
    val installedVersion: String = BuildConfig.VERSION_NAME
    private val _appUpdate = MutableStateFlow<AppVersionResponse?>(null)
    val appUpdate: StateFlow<AppVersionResponse?> = _appUpdate.asStateFlow()

    /** Сверяем версию с сервером; показываем только более новую и не пропущенную. */
    fun checkAppUpdate() = viewModelScope.launch {
        // A null answer leaves any update already on offer unchanged.
        val info = repo.appVersion() ?: return@launch
        // An update is offered only when it is available, newer than installedVersion, and not the
        // version the user skipped. Otherwise any earlier offer is cleared.
        _appUpdate.value = if (info.available && isNewerVersion(info.version, installedVersion)
            && info.version != repo.prefs.skippedVersion) info else null
    }

    fun skipAppUpdate() {
        // The skipped version is read before the offer is cleared. checkAppUpdate then hides that
        // exact version but still shows later ones.
        _appUpdate.value?.version?.let { repo.prefs.skippedVersion = it }
        _appUpdate.value = null
    }

    val workMarks: StateFlow<Map<Pair<Long, Long>, List<WorkMarkDto>>> = repo.observeWorkMarks()
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** Переносит работу на другой урок. */
    fun transferWork(issueId: Long, lessonId: Long, twos: Boolean, attendance: Boolean): Job = viewModelScope.launch {
        repo.transferWork(issueId, lessonId, twos, attendance)
    }

    fun archiveWork(issueId: Long, restore: Boolean): Job = viewModelScope.launch {
        repo.archiveWork(issueId, restore)
    }

    private suspend fun startupRefresh() {
        userRole.value = repo.prefs.userRole
        // A blank stored role means it is unknown, so it is fetched from the profile and saved. If
        // the profile load fails, the role stays blank.
        if (userRole.value.isBlank()) {
            runCatching { repo.loadProfile() }.onSuccess { profile ->
                repo.prefs.userRole = profile.role
                userRole.value = profile.role
                _profile.value = profile
            }
        }
        // Any role other than teacher or admin gets the learner data set and stops here, including
        // a role that is still blank after a failed profile load.
        if (userRole.value !in listOf("teacher", "admin")) {
            refreshDiary()
            refreshLearnerIssues()
            refreshNews()
            refreshProfile()
            return
        }
        // A failed pairs refresh is ignored. The token is checked only afterwards, and a blank
        // token ends startup with loggedIn set to false.
        runCatching { repo.refreshPairs() }
        if (repo.prefs.token.isBlank()) {
            loggedIn.value = false
            return
        }
        // Восстанавливаем выбор из настроек, урок сбрасываем.
        selectedPair.value = repo.prefs.selectedPair
        selectedPeriod.value = repo.prefs.selectedPeriod
        // The lesson is cleared both in memory and in prefs, so a lesson stored earlier is not
        // restored on the next start.
        selectedLesson.value = 0L
        repo.prefs.selectedLesson = 0L
        bindPair()
        refresh()
        refreshSchedule()
        refreshIssues(selectedPair.value)
        refreshNews()
        if (userRole.value == "admin") refreshAdminDashboard()
        preloadOfflineCache()
    }

    /** После входа/смены аккаунта: восстановить выбор из настроек и привязать данные пары. */
    private fun bindAfterAccountChange() {
        userRole.value = repo.prefs.userRole
        selectedPair.value = repo.prefs.selectedPair
        selectedPeriod.value = repo.prefs.selectedPeriod
        selectedLesson.value = 0L
        repo.prefs.selectedLesson = 0L
        bindPair()
    }

    /** После успешного входа/переключения: подтащить данные активного аккаунта. */
    private fun refreshForActiveAccount() {
        // This uses the same role split as startupRefresh. Admins also get the dashboard.
        if (userRole.value in listOf("teacher", "admin")) {
            bindAfterAccountChange()
            refresh()
            refreshSchedule()
            refreshIssues(selectedPair.value)
            refreshNews()
            if (userRole.value == "admin") refreshAdminDashboard()
            preloadOfflineCache()
        } else {
            refreshDiary()
            refreshLearnerIssues()
            refreshNews()
            refreshProfile()
        }
    }

    fun login(login: String, password: String) = viewModelScope.launch {
        // busy blocks a second login while one is in progress. It is reset on both success and
        // failure.
        if (busy.value) return@launch
        busy.value = true
        repo.login(login, password)
                .onSuccess { _ ->
                    online.value = true
                    // The role must be set before refreshForActiveAccount, which chooses
                    // teacher/admin or learner loading by userRole.
                    userRole.value = repo.prefs.userRole
                    loggedIn.value = true
                    appLocked.value = false
                    savedAccounts.value = repo.savedAccounts()
                    repo.prefs.securityPromptDismissed = false
                    // Security setup is pending unless the lock is enabled and a PIN is set.
                    securitySetupPending.value = !(repo.prefs.lockEnabled && repo.prefs.hasPin())
                    refreshForActiveAccount()
                }
                .onFailure {
                    message.value = it.message ?: "Не удалось войти"
                    // Saved accounts are reloaded even when login fails.
                    savedAccounts.value = repo.savedAccounts()
                }
        busy.value = false
    }

    companion object
}
