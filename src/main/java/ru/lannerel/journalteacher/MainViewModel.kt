/*
 * Holds the screen state of a school journal app for teachers, admins and learners, and turns user
 * actions into JournalRepository calls. Most public methods launch a coroutine in viewModelScope,
 * call the repository, and write the outcome into MutableStateFlow fields that screens observe;
 * failures become user-facing text in the shared `message` flow. The chosen pair, period and
 * lesson live both in these flows and in `repo.prefs`, and bindPair and bindLesson restart the
 * collectors that feed students, lessons and marks whenever that choice changes. After login,
 * account switch or startup, role decides which data is loaded: "teacher" and "admin" get the
 * journal, schedule and issues, and any other role gets the diary and learner issues. A local PIN
 * lock is kept alongside, with its failure counter and cooldown stored in prefs.
 */
package ru.lannerel.journalteacher

import android.app.Application
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.AccountsResponse
import ru.lannerel.journalteacher.data.AdminClassesResponse
import ru.lannerel.journalteacher.data.AdminDashboardDto
import ru.lannerel.journalteacher.data.AdminUserDto
import ru.lannerel.journalteacher.data.AiJobDto
import ru.lannerel.journalteacher.data.AppVersionResponse
import ru.lannerel.journalteacher.data.CheckOptionsResponse
import ru.lannerel.journalteacher.data.CheckStatusResponse
import ru.lannerel.journalteacher.data.DayResponse
import ru.lannerel.journalteacher.data.DiaryResponse
import ru.lannerel.journalteacher.data.HistoryRowDto
import ru.lannerel.journalteacher.data.IndividualHwItem
import ru.lannerel.journalteacher.data.IssueDto
import ru.lannerel.journalteacher.data.IssueResultsResponse
import ru.lannerel.journalteacher.data.JournalRepository
import ru.lannerel.journalteacher.data.KtpPlanRowDto
import ru.lannerel.journalteacher.data.LearnerIssueDto
import ru.lannerel.journalteacher.data.LearnerWorkDto
import ru.lannerel.journalteacher.data.LearnerWorkResultDto
import ru.lannerel.journalteacher.data.LessonAddDto
import ru.lannerel.journalteacher.data.LessonCardDto
import ru.lannerel.journalteacher.data.LessonEntity
import ru.lannerel.journalteacher.data.MarkEntity
import ru.lannerel.journalteacher.data.MaterialDto
import ru.lannerel.journalteacher.data.MyClassResponse
import ru.lannerel.journalteacher.data.NewsDto
import ru.lannerel.journalteacher.data.PairEntity
import ru.lannerel.journalteacher.data.PeriodEntity
import ru.lannerel.journalteacher.data.ProfileDto
import ru.lannerel.journalteacher.data.ReportResponse
import ru.lannerel.journalteacher.data.ScheduleLessonDto
import ru.lannerel.journalteacher.data.ServerTooOldException
import ru.lannerel.journalteacher.data.StudentEntity
import ru.lannerel.journalteacher.data.StudentsResponse
import ru.lannerel.journalteacher.data.SubmissionDetailDto
import ru.lannerel.journalteacher.data.TaskDetailDto
import ru.lannerel.journalteacher.data.TaskDto
import ru.lannerel.journalteacher.data.WorkMarkDto
import ru.lannerel.journalteacher.data.isNewerVersion

/**
 * Property initializers and init blocks run in textual order, so the first init block sees only
 * the fields declared above it. installedVersion and appUpdate are created after that block, and
 * the second init block calls checkAppUpdate only once they exist.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Coroutine started by pollAi; a new poll or cancelAi cancels it, so at most one AI job is
     * polled at a time.
     */
    private var aiPollJob: Job? = null
    /**
     * Coroutine that sends an AI request before polling begins; cancelAi cancels it so a late
     * reply cannot start a stale poll.
     */
    private var aiStartJob: Job? = null
    /**
     * Момент ухода приложения в фон (по [SystemClock.elapsedRealtime]).
     * 0 — приложение ещё не уходило в фон с момента старта процесса.
     */
    private var backgroundAt: Long = 0L
    /**
     * Running photo check from startPhotoCheck; a new check cancels the previous one first.
     */
    private var checkJob: Job? = null
    /**
     * The lessons, students and pair-marks collectors are cancelled and restarted together by
     * bindPair.
     */
    private var lessonsJob: Job? = null
    /**
     * The marks and pending collectors belong to the selected lesson and are restarted by
     * bindLesson.
     */
    private var marksJob: Job? = null
    private var pairMarksJob: Job? = null
    private var pendingJob: Job? = null
    private var studentsJob: Job? = null

    /**
     * Every network and local-storage call in this class goes through this one repository
     * instance, built from the application context; prefs on it hold the persisted session and
     * selection.
     */
    val repo = JournalRepository(app)

    /**
     * Starts true whenever a token is stored. Login, addAccount and switchAccount set it to true;
     * logout, forceRelogin, changePassword and an ended session in refresh set it to false.
     */
    val loggedIn = MutableStateFlow(repo.prefs.token.isNotBlank())
    /**
     * Only "teacher" and "admin" take the journal path in startupRefresh and
     * refreshForActiveAccount; any other value, blank included, takes the learner path. Admin-only
     * methods check for "admin" and return early otherwise.
     */
    val userRole = MutableStateFlow(repo.prefs.userRole)
    /**
     * One flag shared by many actions. login, addAccount, switchAccount and transferWork refuse to
     * start while it is set.
     */
    val busy = MutableStateFlow(false)
    /**
     * One message slot shared by the whole screen; the latest write wins, and clearMessage resets
     * it to null. Writing the same text twice in a row emits nothing new, because a StateFlow
     * skips equal values.
     */
    val message = MutableStateFlow<String?>(null)
    /**
     * Updated from the results of refresh, refreshSchedule, refreshIssues, refreshDiary,
     * refreshAdminDashboard, loadReport and a few others, so it reflects the most recent request
     * that touches it.
     */
    val online = MutableStateFlow(true)
    /**
     * At process start the app comes up locked only if a token exists, the lock is on and a PIN is
     * stored; all three must hold.
     */
    val appLocked = MutableStateFlow(repo.prefs.token.isNotBlank() && repo.prefs.lockEnabled && repo.prefs.hasPin())
    /**
     * Mirrors the persisted setting; enableAppLock, disableAppLock and forceRelogin keep both
     * sides in step.
     */
    val lockEnabled = MutableStateFlow(repo.prefs.lockEnabled)
    val biometricEnabled = MutableStateFlow(repo.prefs.biometricEnabled)
    /**
     * True when logged in, the lock is not fully set up (lock off or no PIN), and the user has not
     * dismissed the prompt. Example: token present, lock off, prompt not dismissed gives true; the
     * same with the prompt dismissed gives false.
     */
    val securitySetupPending = MutableStateFlow(
        repo.prefs.token.isNotBlank() &&
            (!repo.prefs.lockEnabled || !repo.prefs.hasPin()) &&
            !repo.prefs.securityPromptDismissed,
    )
    /**
     * Reloaded from the repository after every login, switch, removal, logout and forced relogin.
     */
    val savedAccounts = MutableStateFlow(repo.savedAccounts())

    /**
     * Equal pairs from the repository collapse to one before reaching the UI.
     * SortedPairsFlow sorts them by class number, class name and subject.
     * With Eagerly, collection starts as soon as the view model is created, so data is ready
     * before the UI subscribes.
     */
    val pairs: StateFlow<List<PairEntity>> = repo.pairs.map { it.distinct() }
        .let(::SortedPairsFlow)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Collected eagerly so openScheduleLesson can look up a period by date even before any screen
     * subscribes.
     */
    val periods: StateFlow<List<PeriodEntity>> =
        repo.periods.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Count of queued operations not yet sent. refresh reads it to choose between syncing and a
     * plain reload, and Eagerly keeps it current without a subscriber.
     */
    val pendingCount: StateFlow<Int> =
        repo.pendingCount.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * The three selections start from prefs. selectPair, selectPeriod and selectLesson write prefs
     * first and then these flows, so both sides agree.
     */
    val selectedPair = MutableStateFlow(repo.prefs.selectedPair)
    val selectedPeriod = MutableStateFlow(repo.prefs.selectedPeriod)
    val selectedLesson = MutableStateFlow(repo.prefs.selectedLesson)

    /**
     * Internal rather than private, so other code in the module can write it; screens observe the
     * read-only [students] view.
     */
    internal val _students = MutableStateFlow<List<StudentEntity>>(emptyList())
    val students: StateFlow<List<StudentEntity>> = _students
    internal val _lessons = MutableStateFlow<List<LessonEntity>>(emptyList())
    val lessons: StateFlow<List<LessonEntity>> = _lessons
    internal val _marks = MutableStateFlow<List<MarkEntity>>(emptyList())
    val marks: StateFlow<List<MarkEntity>> = _marks
    // Все оценки всех уч. дней пары (многоколоночный журнал) — отдельно
    // от дневных marks, которые трогает селектор дня
    internal val _pairMarks = MutableStateFlow<List<MarkEntity>>(emptyList())
    val pairMarks: StateFlow<List<MarkEntity>> = _pairMarks
    // Сводка успеваемости для экрана «Отчёты»
    private val _report = MutableStateFlow<ReportResponse?>(null)
    val report: StateFlow<ReportResponse?> = _report
    /**
     * Set while loadReport runs and during the whole loop of setFinalsBySuggested.
     */
    val reportBusy = MutableStateFlow(false)
    /**
     * Ids of issues with a request in flight. Each issue action adds its id when it starts and
     * removes it when it ends, on success and on failure alike.
     */
    val issueBusyIds = MutableStateFlow<Set<Long>>(emptySet())

    /**
     * Ids of students with unsent changes for the selected lesson; bindLesson sets it to empty
     * when no lesson is bound.
     */
    internal val _pendingStudents = MutableStateFlow<Set<Long>>(emptySet())
    val pendingStudents: StateFlow<Set<Long>> = _pendingStudents

    /**
     * Starts at today; setDate changes it and reloads the schedule only when the new date falls
     * outside the loaded window.
     */
    val selectedDate = MutableStateFlow(LocalDate.now())
    private val _day = MutableStateFlow<DayResponse?>(null)
    val day: StateFlow<DayResponse?> = _day

    // Расписание списком и границы окна дат его последней загрузки
    private val _schedule = MutableStateFlow<List<ScheduleLessonDto>>(emptyList())
    val schedule: StateFlow<List<ScheduleLessonDto>> = _schedule
    /**
     * Both bounds stay null until the first successful schedule load, so the first setDate always
     * triggers a load.
     */
    private var scheduleWindowStart: LocalDate? = null
    private var scheduleWindowEnd: LocalDate? = null

    private val _tasks = MutableStateFlow<List<TaskDto>>(emptyList())
    val tasks: StateFlow<List<TaskDto>> = _tasks

    // Pair of the last loaded task list, reused when the list is reloaded without one.
    private var taskPair: String = ""

    // Задание, открытое на экране детали (null — детали нет)
    private val _taskDetail = MutableStateFlow<TaskDetailDto?>(null)
    val taskDetail: StateFlow<TaskDetailDto?> = _taskDetail

    private val _issues = MutableStateFlow<List<IssueDto>>(emptyList())
    val issues: StateFlow<List<IssueDto>> = _issues

    private val _issueResults = MutableStateFlow<IssueResultsResponse?>(null)
    val issueResults: StateFlow<IssueResultsResponse?> = _issueResults

    private val _submissionDetail = MutableStateFlow<SubmissionDetailDto?>(null)
    val submissionDetail: StateFlow<SubmissionDetailDto?> = _submissionDetail

    private val _news = MutableStateFlow<List<NewsDto>>(emptyList())
    val news: StateFlow<List<NewsDto>> = _news

    // Параметры мастера проверки и состояние текущего запуска проверки
    private val _checkOptions = MutableStateFlow<CheckOptionsResponse?>(null)
    val checkOptions: StateFlow<CheckOptionsResponse?> = _checkOptions
    private val _checkStatus = MutableStateFlow<CheckStatusResponse?>(null)
    val checkStatus: StateFlow<CheckStatusResponse?> = _checkStatus
    /**
     * 0 means no check has been accepted yet. It is set only after startCheck returns an id, and
     * clearCheckResult resets it.
     */
    val checkJobId = MutableStateFlow(0L)
    /**
     * True from the start of startPhotoCheck until polling ends by result, failure or timeout.
     */
    val checkBusy = MutableStateFlow(false)

    // Занятие, которое сохраняется сейчас (null — ничего не сохраняется)
    val savingLesson = MutableStateFlow<Long?>(null)

    private val _history = MutableStateFlow<List<HistoryRowDto>>(emptyList())
    val history: StateFlow<List<HistoryRowDto>> = _history

    // Справочник материалов класса
    private val _materials = MutableStateFlow<List<MaterialDto>>(emptyList())
    val materials: StateFlow<List<MaterialDto>> = _materials

    private val _myClass = MutableStateFlow<MyClassResponse?>(null)
    val myClass: StateFlow<MyClassResponse?> = _myClass

    // Профиль пользователя
    private val _profile = MutableStateFlow<ProfileDto?>(null)
    val profile: StateFlow<ProfileDto?> = _profile

    private val _diary = MutableStateFlow<DiaryResponse?>(null)
    val diary: StateFlow<DiaryResponse?> = _diary

    // Выданные учащемуся работы
    private val _learnerIssues = MutableStateFlow<List<LearnerIssueDto>>(emptyList())
    val learnerIssues: StateFlow<List<LearnerIssueDto>> = _learnerIssues

    /** Открыта ли работа ученика (полноэкранно). */
    private val _learnerWork = MutableStateFlow<LearnerWorkDto?>(null)
    val learnerWork: StateFlow<LearnerWorkDto?> = _learnerWork

    // Результат проверки работы учащегося
    private val _learnerWorkResult = MutableStateFlow<LearnerWorkResultDto?>(null)
    val learnerWorkResult: StateFlow<LearnerWorkResultDto?> = _learnerWorkResult

    // Данные панели администратора
    private val _adminDashboard = MutableStateFlow<AdminDashboardDto?>(null)
    val adminDashboard: StateFlow<AdminDashboardDto?> = _adminDashboard
    private val _adminUsers = MutableStateFlow<List<AdminUserDto>>(emptyList())
    val adminUsers: StateFlow<List<AdminUserDto>> = _adminUsers
    private val _adminClasses = MutableStateFlow<AdminClassesResponse?>(null)
    val adminClasses: StateFlow<AdminClassesResponse?> = _adminClasses
    /**
     * Guards refreshAdminDashboard against overlapping runs; other admin loaders do not check it.
     */
    val adminBusy = MutableStateFlow(false)

    /**
     * Set synchronously in refreshSchedule before its coroutine starts, so a second call in the
     * same frame returns at once.
     */
    val scheduleBusy = MutableStateFlow(false)

    // Загрузка данных в офлайн-кэш и её текстовый прогресс
    val offlineCacheBusy = MutableStateFlow(false)
    /**
     * Text shown to the user; preloadOfflineCache overwrites it at each stage and from the
     * repository's progress callback.
     */
    val offlineCacheProgress = MutableStateFlow("")

    // Оценки за работы по ключу из пары идентификаторов
    val workMarks: StateFlow<Map<Pair<Long, Long>, List<WorkMarkDto>>> = repo.workMarks

    // Пара, для которой последний раз загружались выдачи
    private var lastIssuesPair: String = ""

    /** Общий счётчик выполняющихся API-действий, запущенных через launchApi. */
    val apiBusy = MutableStateFlow(0)

    // Созданные учётные записи для раздачи
    val handout = MutableStateFlow<AccountsResponse?>(null)

    // Страница «Ученики и доступы»: список класса и идёт ли запрос
    val classStudents = mutableStateOf<StudentsResponse?>(null)
    /**
     * Compose state rather than a flow, with a private setter; only loadStudents and
     * resetStudentsCredentials change it.
     */
    var loading by mutableStateOf(false)
        private set

    // Конструктор заданий: черновик и его состояние
    val builderDraft = MutableStateFlow<TaskDraft?>(null)
    /**
     * True once the draft differs from what the server holds: new drafts, AI drafts and parsed
     * text start dirty, and drafts loaded from the server start clean.
     */
    val builderDirty = MutableStateFlow(false)
    /**
     * Guards openTaskInBuilder and copyTaskToMine against a second concurrent run;
     * parseTextToDraft and saveDraft set it without checking.
     */
    val builderBusy = MutableStateFlow(false)

    // ИИ: доступность (null — неизвестно), текущая задача и черновик задания
    // aiJob — текущая генерация, aiBusy — идёт запрос,
    // aiTaskDraft — готовый ИИ-вариант, ожидающий открытия в редакторе.
    val aiAvailable = MutableStateFlow<Boolean?>(null)
    /**
     * Latest status from pollAi; cancelAi and takeAiDraft clear it.
     */
    val aiJob = MutableStateFlow<AiJobDto?>(null)
    /**
     * Set before the request is sent and cleared by pollAi or by a failed start, so the UI stays
     * busy across both phases.
     */
    val aiBusy = MutableStateFlow(false)
    /**
     * Filled only when an AI job finishes with questions; takeAiDraft moves it into the builder
     * and clears it.
     */
    val aiTaskDraft = MutableStateFlow<TaskDraft?>(null)

    /**
     * bindPair runs first so collectors for the saved pair and period exist before any refresh.
     * The startup refresh runs only when a token was found.
     */
    init {
        bindPair()
        if (loggedIn.value) viewModelScope.launch { startupRefresh() }
    }

    // Установленная версия приложения; не удалось прочитать — пустая строка
    val installedVersion: String = runCatching {
        // Any failure while reading package info, and a null versionName, both yield "", which
        // then takes part in the version comparison in checkAppUpdate.
        val ctx = getApplication<Application>()
        @Suppress("DEPRECATION")
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName.orEmpty()
    }.getOrDefault("")
    private val _appUpdate = MutableStateFlow<AppVersionResponse?>(null)
    val appUpdate: StateFlow<AppVersionResponse?> = _appUpdate

    init {
        // The update check runs once at creation, whatever the login state.
        checkAppUpdate()
    }

    /** Сверяем версию с сервером; показываем только более новую и не пропущенную. */
    fun checkAppUpdate() = viewModelScope.launch {
        // A null answer from the repository ends the check and keeps the previous value. Otherwise
        // an update shows only when it is available, newer than the installed version and not the
        // skipped one. Example: installed "1.2", server offers "1.3", skipped "1.3" gives null;
        // skipped "1.1" shows it.
        val info = repo.appVersion() ?: return@launch
        _appUpdate.value = if (info.available && isNewerVersion(info.version, installedVersion)
            && info.version != repo.prefs.skippedVersion) info else null
    }

    fun skipAppUpdate() {
        // The skipped version is persisted, so later checks hide this exact version; a still newer
        // one shows again.
        _appUpdate.value?.version?.let { repo.prefs.skippedVersion = it }
        _appUpdate.value = null
    }

    /** Переносит работу на другой урок. */
    fun transferWork(issueId: Long, lessonId: Long, twos: Boolean, attendance: Boolean): Job = viewModelScope.launch {
        // Ids of zero or less are ignored, and so is any call while another busy action runs.
        if (issueId <= 0 || lessonId <= 0 || busy.value) return@launch
        busy.value = true
        val response = runCatching {
            repo.transferWork(issueId, lessonId, twos, attendance)
        }.getOrElse {
            // busy is reset by hand before this early return, since it is not cleared in a finally
            // block.
            message.value = it.message ?: "Не удалось перенести оценки"
            busy.value = false
            return@launch
        }
        // A null or blank server message falls back to the default success text.
        message.value = (response.message ?: "").ifBlank { "Оценки перенесены в журнал" }
        // The results are reloaded so moved marks show at once; a failure here is ignored because
        // the transfer itself already succeeded.
        runCatching { repo.loadIssueResults(issueId) }.onSuccess { _issueResults.value = it }
        // When the server reports the work as archived, the list entry is marked before the full
        // reload so the change shows without waiting.
        if (response.archived) {
            _issues.value = _issues.value.map { if (it.id == issueId) it.copy(archived = true) else it }
        }
        // Reloads with the same pair the last issue list was loaded for, so the visible filter is
        // kept.
        refreshIssues(lastIssuesPair)
        // Refreshes the currently selected journal, which may differ from the issue's pair, so the
        // moved marks appear there; any error is swallowed.
        runCatching {
            val pair = selectedPair.value
            val period = selectedPeriod.value.toLong()
            if (pair.isNotBlank() && period > 0) repo.refreshJournal(pair, period)
        }
        busy.value = false
    }

    fun archiveWork(issueId: Long, restore: Boolean): Job = viewModelScope.launch {
        // Non-positive ids are ignored without touching issueBusyIds.
        if (issueId <= 0L) return@launch
        // The id stays in issueBusyIds on every path until one of the two removals below runs.
        issueBusyIds.value = issueBusyIds.value + issueId
        val response = runCatching { repo.archiveWork(issueId, restore) }
        if (response.isFailure) {
            message.value = response.exceptionOrNull()?.message ?: "Не удалось изменить работу"
            issueBusyIds.value = issueBusyIds.value - issueId
            return@launch
        }
        // A blank server message falls back to text chosen by direction: restore gives the
        // "returned" text, otherwise the "archived" one.
        message.value = response.getOrThrow().message.orEmpty().ifBlank {
            if (restore) "Работа возвращена из архива" else "Работа в архиве"
        }
        // archived is set to the opposite of restore only on the matching entry; the list is not
        // reloaded.
        _issues.value = _issues.value.map { issue: IssueDto ->
            if (issue.id == issueId) issue.copy(archived = !restore) else issue
        }
        // Results are reloaded only if the open results screen shows this very issue; otherwise
        // nothing else is fetched.
        val detail = _issueResults.value
        if (detail?.issue?.id == issueId) {
            runCatching { repo.loadIssueResults(issueId) }
                .onSuccess { _issueResults.value = it }
        }
        issueBusyIds.value = issueBusyIds.value - issueId
    }

    private suspend fun startupRefresh() {
        // Runs once from the first init block, and only when a token was found.
        userRole.value = repo.prefs.userRole
        // A blank stored role means the role is unknown, so the profile is fetched to learn it; on
        // failure the role stays blank and the learner path below is taken.
        if (userRole.value.isBlank()) {
            runCatching { repo.loadProfile() }.onSuccess { profile ->
                repo.prefs.userRole = profile.role
                userRole.value = profile.role
                _profile.value = profile
            }
        }
        // Learners (any role other than teacher and admin) get diary, issues, news and profile,
        // and the journal setup below is skipped.
        if (userRole.value !in listOf("teacher", "admin")) {
            refreshDiary()
            refreshLearnerIssues()
            refreshNews()
            refreshProfile()
            return
        }
        // The pair list refresh may fail offline; it is ignored so cached pairs still serve.
        runCatching { repo.refreshPairs() }
        // A blank token at this point means the session has ended, so the app drops to the login
        // screen without loading anything else.
        if (repo.prefs.token.isBlank()) {
            loggedIn.value = false
            return
        }
        // Восстанавливаем выбор из настроек, урок сбрасываем.
        selectedPair.value = repo.prefs.selectedPair
        selectedPeriod.value = repo.prefs.selectedPeriod
        selectedLesson.value = 0L
        repo.prefs.selectedLesson = 0L
        // Rebound because the pairs refresh above ran in between; bindPair cancels the collectors
        // started from init and starts new ones.
        bindPair()
        refresh()
        refreshSchedule()
        refreshIssues(selectedPair.value)
        refreshNews()
        if (userRole.value == "admin") refreshAdminDashboard()
        // The cache preload runs last and is skipped inside preloadOfflineCache when a recent run
        // is still fresh.
        preloadOfflineCache()
    }

    /** После входа/смены аккаунта: восстановить выбор из настроек и привязать данные пары. */
    private fun bindAfterAccountChange() {
        // Same restore steps as in startupRefresh, without the profile lookup or the pair list
        // refresh.
        userRole.value = repo.prefs.userRole
        selectedPair.value = repo.prefs.selectedPair
        selectedPeriod.value = repo.prefs.selectedPeriod
        selectedLesson.value = 0L
        repo.prefs.selectedLesson = 0L
        bindPair()
    }

    /** После успешного входа/переключения: подтащить данные активного аккаунта. */
    private fun refreshForActiveAccount() {
        // The same branch on role as startupRefresh; it is called only after login, addAccount or
        // switchAccount succeeds.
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
        // A second tap while any busy action runs does nothing.
        if (busy.value) return@launch
        busy.value = true
        repo.login(login, password)
                .onSuccess { _ ->
                    online.value = true
                    // The role is read back from prefs, which repo.login has written, before the
                    // data load below branches on it.
                    userRole.value = repo.prefs.userRole
                    loggedIn.value = true
                    appLocked.value = false
                    savedAccounts.value = repo.savedAccounts()
                    // A fresh login clears any earlier dismissal, so the security prompt shows
                    // whenever the lock is not fully set up. Example: lock on but no PIN gives
                    // pending true.
                    repo.prefs.securityPromptDismissed = false
                    securitySetupPending.value = !(repo.prefs.lockEnabled && repo.prefs.hasPin())
                    // Runs after the role and flags are set, because it branches on userRole.
                    refreshForActiveAccount()
                }
                .onFailure {
                    message.value = it.message ?: "Не удалось войти"
                    // Saved accounts are reloaded on failure too, since a failed login may have
                    // changed them in the repository.
                    savedAccounts.value = repo.savedAccounts()
                }
        busy.value = false
    }

    fun addAccount(login: String, password: String) = viewModelScope.launch {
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
            repo.prefs.securityPromptDismissed = false
            // The same condition as in login, written with De Morgan's law: pending unless both
            // the lock and a PIN are present.
            securitySetupPending.value = !repo.prefs.lockEnabled || !repo.prefs.hasPin()
            refreshForActiveAccount()
        }, { message.value = it.message ?: "Не удалось добавить аккаунт" })
        busy.value = false
    }

    fun switchAccount(userId: Long) = viewModelScope.launch {
        // Switching to the account already active is a no-op.
        if (busy.value || userId == repo.prefs.userId) return@launch
        busy.value = true
        repo.switchAccount(userId).fold({
            online.value = true
            loggedIn.value = true
            appLocked.value = false
            savedAccounts.value = repo.savedAccounts()
            userRole.value = repo.prefs.userRole
            // Unlike login, the earlier dismissal is respected here, so a user who dismissed the
            // prompt is not asked again on switch.
            securitySetupPending.value = !(repo.prefs.lockEnabled && repo.prefs.hasPin()) && !repo.prefs.securityPromptDismissed
            refreshForActiveAccount()
            // Set after refreshForActiveAccount so the name shown is the one prefs hold for the
            // new account.
            message.value = "Аккаунт переключён: ${repo.prefs.userName}"
        }, { message.value = it.message ?: "Не удалось переключить аккаунт" })
        busy.value = false
    }

    fun removeSavedAccount(userId: Long) = viewModelScope.launch {
        // On success the list is reloaded from the repository, not edited locally.
        runCatching { repo.removeSavedAccount(userId) }
            .fold(
                { savedAccounts.value = repo.savedAccounts() },
                { message.value = it.message ?: "Не удалось удалить аккаунт" }
            )
    }

    fun dismissSecuritySetup() {
        // Persisted, so the prompt stays hidden across restarts until a new login clears it.
        repo.prefs.securityPromptDismissed = true
        securitySetupPending.value = false
    }

    fun logout() = viewModelScope.launch {
        // Logging out is refused while operations are queued, since they belong to this account
        // and would otherwise be left behind.
        if (repo.pendingOperationCount() > 0) {
            message.value = "Есть несинхронизированные изменения. Сначала подключитесь к интернету и выполните синхронизацию."
            return@launch
        }
        // The repository logout runs before shared files are cleared and before the flags change,
        // so the UI leaves the logged-in state last.
        repo.logout()
        repo.clearSharedFiles()
        userRole.value = ""
        appLocked.value = false
        securitySetupPending.value = false
        savedAccounts.value = repo.savedAccounts()
        loggedIn.value = false
    }

    /**
     * Writes prefs, resets the lesson, saves the account's selection, rebinds the pair collectors,
     * and reloads from the server only when online; offline, the cached data shown by the
     * collectors stays.
     */
    fun selectPair(key: String) { repo.prefs.selectedPair = key; repo.prefs.selectedLesson = 0L; repo.prefs.saveCurrentAccount(); selectedPair.value = key; selectedLesson.value = 0L; bindPair(); if (online.value) refresh() }
    /**
     * Same sequence as selectPair, keyed on the period id.
     */
    fun selectPeriod(id: Long) { repo.prefs.selectedPeriod = id; repo.prefs.selectedLesson = 0L; repo.prefs.saveCurrentAccount(); selectedPeriod.value = id; selectedLesson.value = 0L; bindPair(); if (online.value) refresh() }
    /**
     * Only the lesson-level collectors restart; the pair's students and lessons stay bound.
     */
    fun selectLesson(id: Long) { repo.prefs.selectedLesson = id; repo.prefs.saveCurrentAccount(); selectedLesson.value = id; bindLesson() }

    // Restarts the students, lessons and pair marks collectors for the current pair and period.
    private fun bindPair() {
        // Old collectors are cancelled before new ones start, so two collectors never write the
        // same list. With a blank pair or period 0 all three simply stay stopped.
        studentsJob?.cancel()
        lessonsJob?.cancel()
        pairMarksJob?.cancel()
        val pair = selectedPair.value
        val period = selectedPeriod.value
        if (pair.isNotBlank() && period != 0L) {
            // Pair marks are keyed by pair alone, while lessons below depend on both pair and
            // period.
            pairMarksJob = viewModelScope.launch {
                repo.pairMarks(pair).collect(BindPairMarksCollector(this@MainViewModel))
            }
            studentsJob = viewModelScope.launch {
                repo.students(pair).collect(BindPairStudentsCollector(this@MainViewModel))
            }
            lessonsJob = viewModelScope.launch {
                repo.lessons(pair, period).collect(BindPairLessonsCollector(this@MainViewModel))
            }
        }
    }

    // Today's lesson, else the latest one up to today, else the earliest one.
    internal fun preferredLessonId(list: List<LessonEntity>): Long {
        // Example with lessons on days 3, 7 and 12 and today day 9: none is today, the latest up
        // to today is day 7, so its id is returned. If all lessons are after today, the earliest
        // one wins. Dates are compared as strings, which matches day order for the yyyy-MM-dd text
        // LocalDate.toString produces when the entity dates use the same form.
        if (list.isEmpty()) return 0L
        val today = LocalDate.now().toString()
        return list.firstOrNull { it.date == today }?.id
            ?: list.filter { it.date <= today }.maxByOrNull { it.date }?.id
            ?: list.minByOrNull { it.date }?.id
            ?: 0L
    }

    fun ensureCurrentLesson() {
        // Nothing changes when there are no lessons (id 0) or the preferred lesson is already
        // selected, so repeated calls do not rebind.
        val id = preferredLessonId(_lessons.value)
        if (id != 0L && id != selectedLesson.value) {
            selectedLesson.value = id
            repo.prefs.selectedLesson = id
            bindLesson()
        }
    }

    internal fun bindLesson() {
        // Both lesson-level collectors are cancelled before anything else, so stale marks stop
        // arriving even when no lesson follows.
        marksJob?.cancel()
        pendingJob?.cancel()
        val pair = selectedPair.value
        val lesson = selectedLesson.value
        // A new pair of collectors starts only with both a pair and a lesson; the early return
        // skips the clearing below.
        if (pair.isNotBlank() && lesson != 0L) {
            marksJob = viewModelScope.launch {
                repo.marks(pair, lesson).collect(BindLessonMarksCollector(this@MainViewModel))
            }
            pendingJob = viewModelScope.launch {
                repo.pendingForLesson(lesson).collect(BindLessonPendingCollector(this@MainViewModel))
            }
            return
        }
        // With no lesson bound, marks and pending students are cleared so the previous lesson's
        // data does not linger.
        _marks.value = emptyList()
        _pendingStudents.value = emptySet()
    }

    fun putMark(studentId: Long, value: String, append: Boolean = false): Job = viewModelScope.launch {
        // The three selections are read at call time; without all of them nothing is queued.
        val pair = selectedPair.value
        val period = selectedPeriod.value
        val lesson = selectedLesson.value
        if (pair.isBlank() || period == 0L || lesson == 0L) return@launch
        // The current cell comes from the day marks of the selected lesson; a student with no mark
        // counts as "".
        val current = _marks.value.firstOrNull { it.studentId == studentId }?.value ?: ""
        // Empty pieces are dropped, so "4//5" counts as two marks.
        val pieces = current.split('/').filter { it.isNotBlank() }
        // Example: current "2/3/5" with append refuses; current "4/5" with append and value "3"
        // becomes "4/5/3". Without append, the check is skipped and the value replaces the cell.
        if (append && current.isNotBlank() && pieces.size >= 3) {
            message.value = "В одной клетке можно хранить не больше трёх отметок"
            return@launch
        }
        val finalValue = if (append && current.isNotBlank()) "$current/$value" else value
        // The mark goes into the repository's queue rather than straight to the server, so it also
        // works offline.
        repo.queueMark(pair, period, lesson, studentId, finalValue)
    }

    fun putMarkFor(lessonId: Long, studentId: Long, value: String, append: Boolean = false) = viewModelScope.launch {
        // Unlike putMark, the lesson comes from the caller, and the existing value is looked up in
        // the pair-wide marks so any column of the multi-column journal can be edited.
        val pairName = selectedPair.value
        val periodId = selectedPeriod.value
        if (pairName.isBlank() || periodId == 0L || lessonId == 0L) return@launch
        // append=false: новая отметка заменяет старые.
        // append=true: если за этим (lesson, student) уже есть отметки,
        // добавляем новое значение через "/". Больше 3 не сохраняем (счёт «2/3/5» максимум).
        val allPairMarks = _pairMarks.value
        val existing = allPairMarks.firstOrNull { it.lessonId == lessonId && it.studentId == studentId }
        val existingValue = existing?.value.orEmpty()
        val finalValue = when {
            !append -> value
            existingValue.isBlank() -> value
            existingValue.split('/').filter { it.isNotBlank() }.size >= 3 -> {
                message.value = "В одной клетке можно хранить не больше трёх отметок"
                return@launch
            }
            else -> "$existingValue/$value"
        }
        repo.queueMark(pairName, periodId, lessonId, studentId, finalValue)
    }

    fun markAllEmpty(value: String) = viewModelScope.launch {
        // Only the currently selected lesson is filled.
        val pairName = selectedPair.value
        val periodId = selectedPeriod.value
        val lessonId = selectedLesson.value
        if (pairName.isBlank() || periodId == 0L || lessonId == 0L) return@launch
        // A student counts as marked only if the value is non-blank; rows with blank values are
        // filled too.
        val existing = _marks.value.filter { it.value.isNotBlank() }.map { it.studentId }.toSet()
        val targets = _students.value.filter { it.id !in existing }
        // One queued operation per student. Example: 25 students of whom 20 have marks gives 5
        // operations and the message "…: 5".
        targets.forEach { repo.queueMark(pairName, periodId, lessonId, it.id, value) }
        message.value = if (targets.isEmpty()) "У всех учеников уже есть отметка за этот урок" else "Поставлено «$value»: ${targets.size}"
    }

    fun refresh() = viewModelScope.launch {
        // Without a pair and a period nothing is loaded and busy is left untouched.
        val pairName = selectedPair.value
        val periodId = selectedPeriod.value
        if (pairName.isBlank() || periodId == 0L) return@launch
        busy.value = true
        // With queued changes the repository sync runs, and it already returns a Result; otherwise
        // the plain journal reload is wrapped in runCatching. Both are mapped to Result<Unit> so
        // the branches share one type.
        val hasPendingBefore = pendingCount.value > 0
        val fromServer = if (hasPendingBefore) {
            repo.sync(pairName, periodId).map { }
        } else {
            runCatching { repo.refreshJournal(pairName, periodId) }.map { }
        }
        val result = if (fromServer.isFailure) {
            // A blank token after a failed request is taken as an ended session; the user is sent
            // to login and everything below is skipped.
            if (repo.prefs.token.isBlank()) {
                online.value = false
                message.value = "Сеанс приложения завершён — войдите снова"
                loggedIn.value = false
                busy.value = false
                return@launch
            }
            // Отправить изменения не удалось — пробуем хотя бы заново загрузить журнал
            if (pendingCount.value > 0) {
                runCatching { repo.refreshJournal(pairName, periodId) }.map { }
            } else fromServer
        } else fromServer
        if (result.isSuccess) {
            online.value = true
        } else {
            online.value = false
            // Error text is matched case-insensitively against connection phrases. Example:
            // "Failed to connect to host" counts as a network error and gives the offline text;
            // "Class not found" gives the server-error text with that message.
            val serverError = result.exceptionOrNull()?.message?.trim().orEmpty()
            val networkError = serverError.contains("failed to connect", true) ||
                serverError.contains("timeout", true) ||
                serverError.contains("timed out", true) ||
                serverError.contains("unable to resolve", true) ||
                serverError.contains("network", true)
            message.value = if (serverError.isNotBlank() && !networkError) {
                "Не удалось обновить журнал: $serverError"
            } else {
                "Нет связи — работаем с сохранёнными данными. Изменения отправятся позже."
            }
        }
        // Rejections recorded by the repository override any message set above, because their
        // count matters more to the user.
        val (rejected, reason) = repo.lastRejected
        if (rejected > 0) {
            message.value = "Сервер не принял изменений: $rejected" +
                (if (reason.isNotBlank()) " — $reason" else "")
        }
        // The lesson choice is read back from prefs after the reload and the lesson collectors are
        // rebound, so marks follow whatever lesson prefs hold at this point.
        selectedLesson.value = repo.prefs.selectedLesson
        bindLesson()
        // busy is cleared only here and in the ended-session branch above.
        busy.value = false
    }

    // Расписание перезагружается, если дата вне загруженного окна
    fun setDate(date: LocalDate) {
        // Example: with a window from day 1 to day 31, picking day 20 only changes the date, while
        // picking day 40 reloads the schedule.
        selectedDate.value = date
        val start = scheduleWindowStart
        val end = scheduleWindowEnd
        if (start == null || end == null || date.isBefore(start) || date.isAfter(end)) refreshSchedule()
    }

    fun refreshSchedule() {
        // A load already in flight makes further calls return at once.
        if (scheduleBusy.value) return
        scheduleBusy.value = true
        // Today's summary is reloaded only when the selected date is today.
        if (selectedDate.value == LocalDate.now()) refreshDay()
        // Загружается окно расписания вокруг выбранной даты.
        val from = selectedDate.value.minusDays(15)
        val to = from.plusDays(30)
        viewModelScope.launch {
            // Any failure becomes null and takes the offline branch below.
            val schedule = runCatching { repo.loadSchedule(from.toString(), 31) }.getOrNull()
            if (schedule != null) {
                _schedule.value = schedule
                // The window moves only after a successful load, so a failed load leaves setDate
                // comparing against the previous window.
                scheduleWindowStart = from
                scheduleWindowEnd = to
                online.value = !repo.lastScheduleFromCache
                if (repo.lastScheduleFromCache) message.value = "Нет связи — показаны заранее сохранённые уроки"
            } else {
                online.value = false
                message.value = "Нет связи — расписание будет показано из сохранённых данных, если оно было загружено раньше"
            }
            // Reset at the end of the coroutine on both outcomes.
            scheduleBusy.value = false
        }
    }

    fun addLesson(pair: String, date: LocalDate, topic: String, homework: String, onCreated: (LessonAddDto) -> Unit = {}) = viewModelScope.launch {
        // busy is set without checking it first, so this may overlap other busy actions.
        busy.value = true
        val result = runCatching { repo.addLesson(pair, date.toString(), topic, homework) }
        val created = result.getOrNull()
        if (created != null) {
            // The text depends on online at this moment, which only reflects the last request that
            // set it.
            message.value = if (online.value) "Урок сохранён и будет синхронизирован" else "Урок сохранён на телефоне — отправится после появления сети"
            // Новый урок сразу добавляется в загруженное расписание.
            val localLesson = created
            // Class and subject ids come from the pair list; an unknown pair gives 0 for both.
            val pairEntity = pairs.value.firstOrNull { it.key == pair }
            // The new item is merged into the loaded schedule. distinctBy keeps the first
            // occurrence, so an item with the same id already present wins over the new one. The
            // result is sorted by date, pair, then class and subject names compared in lower case.
            _schedule.value = (_schedule.value + ScheduleLessonDto(
                id = localLesson.id,
                date = localLesson.date,
                pair = localLesson.pair,
                class_id = pairEntity?.classId ?: 0L,
                class_name = localLesson.class_name,
                subject_id = pairEntity?.subjectId ?: 0L,
                subject_name = localLesson.subject_name,
                topic = localLesson.topic,
                homework = localLesson.homework
            )).distinctBy { it.id }.sortedWith(
                compareBy<ScheduleLessonDto> { it.date }
                    .thenBy { it.pair }
                    .thenBy { it.class_name.lowercase() }
                    .thenBy { it.subject_name.lowercase() }
            )
            // Called after the schedule already contains the new lesson.
            onCreated(created)
        } else {
            message.value = result.exceptionOrNull()?.message ?: "Не удалось добавить урок"
        }
        busy.value = false
    }

    fun deleteLesson(lessonId: Long, pairKey: String = "", date: String = "", onDeleted: () -> Unit = {}) = viewModelScope.launch {
        // Failure only sets a message; the schedule and selection stay as they were.
        val result = runCatching {
            repo.deleteLesson(lessonId, pairKey, date)
        }
        if (result.isSuccess) {
            _schedule.value = _schedule.value.filterNot { it.id == lessonId }
            // If the deleted lesson was selected, the selection is cleared in both the flow and
            // prefs before the pair collectors are rebound.
            if (selectedLesson.value == lessonId) {
                selectedLesson.value = 0L
                repo.prefs.selectedLesson = 0L
                bindPair()
            }
            message.value = if (online.value) "Урок удалён" else "Урок удалён на телефоне — сервер обновится после появления сети"
            // Online, the journal is reloaded; offline, the change waits in the repository.
            if (online.value) refresh()
            onDeleted()
        } else {
            message.value = result.exceptionOrNull()?.message ?: "Не удалось удалить урок"
        }
    }

    fun openScheduleLesson(item: ScheduleLessonDto) {
        // The period is the one whose start and finish include the lesson's date, both ends
        // inclusive, compared as strings; if none matches, the current period is kept.
        val period = periods.value.firstOrNull {
            item.date >= it.start && item.date <= it.finish
        }?.id ?: selectedPeriod.value
        // Prefs are written before the flows, the same order the select methods use.
        repo.prefs.selectedPair = item.pair
        repo.prefs.selectedPeriod = period
        repo.prefs.selectedLesson = item.id
        selectedPair.value = item.pair
        selectedPeriod.value = period
        selectedLesson.value = item.id
        // Students and lessons are bound at once from local data; marks are bound only after the
        // reload below.
        bindPair()
        viewModelScope.launch {
            // A failed reload is ignored; the lesson is still opened from whatever is stored
            // locally.
            runCatching { repo.refreshJournal(item.pair, period) }
            // The lesson is set again after the reload and its marks are bound only then, so the
            // marks collectors start once the journal fetch has finished or failed.
            selectedLesson.value = item.id
            repo.prefs.selectedLesson = item.id
            bindLesson()
        }
    }

    fun saveLessonDetails(lessonId: Long, topic: String, homework: String): Job = viewModelScope.launch {
        // Marks which lesson is saving; reset at the end on every path.
        savingLesson.value = lessonId
        // The cached schedule item supplies the revision; if the lesson is not in the schedule,
        // null is passed.
        val known = _schedule.value.firstOrNull { it.id == lessonId }

        // Updates only topic and homework in the loaded schedule; used by the legacy and offline
        // paths, which return no lesson card.
        fun applySaved(savedMessage: String) {
            _schedule.value = _schedule.value.map {
                if (it.id == lessonId) it.copy(topic = topic, homework = homework) else it
            }
            message.value = savedMessage
        }

        // Ids of zero or less are lessons not yet on the server, so they skip the request and go
        // straight to the IOException branch, where a local save may still succeed.
        val result = if (lessonId > 0) {
            runCatching { repo.lessonUpdate(lessonId, known?.revision, topic, homework) }
        } else {
            Result.failure(java.io.IOException("Урок ещё не отправлен на сервер"))
        }
        result.exceptionOrNull().let { err ->
            when {
                err == null -> {
                    // A successful update returns the server's card, which carries state, revision
                    // and suggestion as well as the text.
                    applyLessonCard(result.getOrThrow())
                    message.value = "Тема и ДЗ сохранены"
                }
                // Older servers reject the update; fall back to the legacy save.
                err is ServerTooOldException && lessonId > 0 -> {
                    runCatching { repo.saveLessonLegacy(lessonId, topic, homework) }.exceptionOrNull().let { legacyErr ->
                        when {
                            legacyErr == null -> applySaved("Тема и ДЗ сохранены")
                            // A network failure during the legacy save leaves nothing saved, and
                            // the user is told so.
                            legacyErr is java.io.IOException -> message.value = "Нет связи с сервером — урок не сохранён"
                            else -> message.value = legacyErr.message ?: "Не удалось сохранить урок"
                        }
                    }
                }
                // Offline: keep the edit on the device if the lesson is stored locally.
                err is java.io.IOException -> {
                    // The edit is kept on the device only for lessons that are stored locally;
                    // other lessons cannot be saved offline.
                    if (repo.hasLocalLesson(lessonId)) {
                        runCatching { repo.saveLesson(lessonId, topic, homework) }.exceptionOrNull().let { savedErr ->
                            if (savedErr == null) applySaved("Нет связи — изменения сохранены на телефоне и отправятся позже")
                            else message.value = savedErr.message ?: "Не удалось сохранить урок"
                        }
                    } else {
                        message.value = "Нет связи с сервером — урок не сохранён. Повторите, когда появится интернет."
                    }
                }
                else -> {
                    // Any other server error shows its message and reloads the schedule so it
                    // shows what the server currently holds.
                    message.value = err.message ?: "Не удалось сохранить урок"
                    refreshSchedule()
                }
            }
        }
        savingLesson.value = null
    }

    fun refreshDay() {
        // Only teachers and admins have a day summary. The date is always today, not selectedDate,
        // and failures are silent.
        if (userRole.value !in listOf("teacher", "admin")) return
        viewModelScope.launch {
            runCatching { repo.day(LocalDate.now().toString()) }
                .onSuccess { _day.value = it }
        }
    }

    fun applyLessonCard(card: LessonCardDto) {
        // Every server-side field of the card is copied onto the matching schedule item; items
        // with other ids pass through unchanged.
        _schedule.value = _schedule.value.map { item ->
            if (item.id != card.id) item else item.copy(
                topic = card.topic,
                homework = card.homework,
                state = card.state,
                status = card.status,
                status_label = card.status_label,
                editable = card.editable,
                revision = card.revision,
                suggestion = card.suggestion,
            )
        }
        // Once the card has a non-blank topic, the lesson is removed from today's gaps; a blank
        // topic leaves the gaps as they are.
        _day.value?.let { current ->
            if (card.topic.isNotBlank()) {
                _day.value = current.copy(gaps = current.gaps.filterNot { it.id == card.id })
            }
        }
    }

    fun takeSuggestedTopic(lesson: ScheduleLessonDto) {
        // Nothing happens without a suggestion or while any lesson is being saved.
        val topic = lesson.suggestion ?: return
        if (savingLesson.value != null) return
        savingLesson.value = lesson.id
        viewModelScope.launch {
            // Topic and homework are passed as null and only the suggested topic's id is sent, so
            // the server fills the topic from the plan.
            runCatching { repo.lessonUpdate(lesson.id, lesson.revision, null, null, topic.id) }
                .onSuccess {
                    applyLessonCard(it)
                    message.value = "Тема из КТП: ${topic.number}. ${topic.title}"
                }
                .onFailure { error ->
                    message.value = if (error is IOException) {
                        "Нет связи — тему можно поставить, когда появится интернет"
                    } else {
                        error.message ?: "Не удалось поставить тему"
                    }
                    // After a non-network error the schedule is reloaded; after a network error
                    // the shown data is kept.
                    if (error !is IOException) refreshSchedule()
                }
            savingLesson.value = null
        }
    }

    fun preloadOfflineCache(force: Boolean = false) {
        // Runs only for teachers and admins and never twice at once.
        if (offlineCacheBusy.value || userRole.value !in listOf("teacher", "admin")) return
        // Six hours is 21,600,000 ms. Example: a run stamped two hours ago counts as fresh and is
        // skipped unless force is set; a stamp of 0 never counts as fresh.
        val freshCache = repo.prefs.offlineCacheAt > 0L && System.currentTimeMillis() - repo.prefs.offlineCacheAt < 6 * 60 * 60 * 1000L
        if (!force && freshCache) {
            offlineCacheProgress.value = "Офлайн-база уже обновлялась недавно"
            return
        }
        offlineCacheBusy.value = true
        offlineCacheProgress.value = "Подготовка офлайн-данных…"
        viewModelScope.launch {
            runCatching {
                // The callback reports progress per journal as the repository loads them.
                repo.preloadOfflineCache(true) { loaded, total ->
                    offlineCacheProgress.value = "Офлайн-база: $loaded из $total журналов"
                }
            }.onSuccess { (loaded, total) ->
                offlineCacheProgress.value = if (total == 0) "Нет журналов для загрузки" else "Офлайн-база готова: $loaded из $total"
                // The time is stamped only when at least one journal loaded, so a run that loaded
                // nothing does not count as fresh.
                if (loaded > 0) {
                    online.value = true
                    repo.prefs.offlineCacheAt = System.currentTimeMillis()
                }
            }.onFailure {
                // Any exception is reported as a partial save, without the error text.
                offlineCacheProgress.value = "Офлайн-база сохранена частично"
            }
            offlineCacheBusy.value = false
        }
    }

    fun loadTaskDetail(taskId: Long): Job = viewModelScope.launch {
        // On failure the previous detail stays on screen and only a message is shown.
        runCatching { repo.loadTaskDetail(taskId) }
            .onSuccess { _taskDetail.value = it }
            .onFailure { message.value = it.message ?: "Не удалось открыть задание" }
    }

    fun clearTaskDetail() {
        _taskDetail.value = null
    }

    fun loadTasks(pair: String = taskPair): Job =
        viewModelScope.launch {
            // The pair is remembered even when blank, so later calls to loadTasks() without an
            // argument reuse it.
            taskPair = pair
            if (pair.isBlank()) return@launch
            runCatching { repo.loadTasks(pair) }
                .onSuccess { _tasks.value = it }
                .onFailure { message.value = it.message ?: "Не удалось получить сборник заданий" }
        }

    fun createTask(pair: String, title: String, topic: String, grade: String): Job =
        viewModelScope.launch {
            val id = try {
                // The new id is used below to open the task right after it is created.
                repo.createTask(pair, title, topic, grade)
            } catch (e: Throwable) {
                message.value = e.message ?: "Не удалось создать задание"; return@launch
            }
            // The list is reloaded before the new task's detail is opened.
            loadTasks(pair)
            loadTaskDetail(id)
        }

    fun saveTask(taskId: Long, title: String, topic: String, grade: String): Job =
        viewModelScope.launch {
            try {
                // On failure nothing is reloaded.
                repo.saveTask(taskId, title, topic, grade)
            } catch (e: Throwable) {
                message.value = e.message ?: "Не удалось сохранить задание"; return@launch
            }
            message.value = "Задание сохранено"
            loadTaskDetail(taskId)
            // loadTasks() without an argument reloads the pair of the last loaded list.
            loadTasks()
        }

    fun deleteTask(taskId: Long): Job =
        viewModelScope.launch {
            try {
                // On success the detail is cleared before the list reloads, so the deleted task is
                // no longer shown.
                repo.deleteTask(taskId)
            } catch (e: Throwable) {
                message.value = e.message ?: "Не удалось удалить задание"; return@launch
            }
            _taskDetail.value = null
            loadTasks()
        }

    fun addQuestion(taskId: Long, kind: String): Job =
        viewModelScope.launch {
            try {
                // Each question edit reloads the whole task detail instead of patching it locally.
                repo.addQuestion(taskId, kind)
            } catch (e: Throwable) {
                message.value = e.message ?: "Не удалось добавить вопрос"; return@launch
            }
            loadTaskDetail(taskId)
        }

    fun saveQuestion(taskId: Long, questionId: Long, text: String, body: String, points: Int): Job =
        viewModelScope.launch {
            try {
                repo.saveQuestion(questionId, text, body, points)
            } catch (e: Throwable) {
                message.value = e.message ?: "Не удалось сохранить вопрос"; return@launch
            }
            loadTaskDetail(taskId)
        }

    fun deleteQuestion(taskId: Long, questionId: Long): Job =
        viewModelScope.launch {
            try {
                repo.deleteQuestion(questionId)
            } catch (e: Throwable) {
                message.value = e.message ?: "Не удалось удалить вопрос"; return@launch
            }
            loadTaskDetail(taskId)
        }

    fun issueTask(pair: String, taskId: Long, opens: String, closes: String,
                  minutes: Int, attempts: Int, shuffle: Boolean, showAnswers: Boolean,
                  strictTime: Boolean, oneByOne: Boolean): Job =
        viewModelScope.launch {
            // busy is set without checking it, and cleared once the request ends either way.
            busy.value = true
            runCatching {
                repo.issueTask(pair, taskId, opens, closes, minutes, attempts, shuffle, showAnswers, strictTime, oneByOne)
            }.onSuccess {
                message.value = "Задание выдано классу"
                // Reloads issues with the default empty pair and records that as the last issues
                // pair.
                refreshIssues()
            }.onFailure { e ->
                message.value = e.message ?: "Не удалось выдать задание"
            }
            busy.value = false
        }

    /** The task and pair whose issue form is open (toggleTaskOnPair), or null. */
    val taskIssue = MutableStateFlow<Pair<Long, String>?>(null)

    /** The pair the task is issued to now (an issue not revoked), or "". */
    fun assignedPair(task: TaskDto): String = issues.value.firstOrNull { it.task_id == task.id && !it.revoked }?.pair.orEmpty()

    /**
     * Falls back to the raw key when the pair is not in the loaded list.
     */
    fun pairLabel(key: String): String = pairs.value.find { it.key == key }?.let { "${it.className} · ${it.subjectName}" } ?: key

    /** Takes the task off the pair (revokes its issue there), or opens the issue form for the pair. */
    fun toggleTaskOnPair(taskId: Long, pair: String) {
        // Only an issue that is not revoked counts. If there is one for this pair it is revoked;
        // otherwise the issue form opens for the pair.
        val issue = issues.value.firstOrNull { it.task_id == taskId && it.pair == pair && !it.revoked }
        if (issue != null) setIssueRevoked(issue, true) else taskIssue.value = taskId to pair
    }

    /** Opens one of my tasks in the builder; the draft comes from the server. */
    fun editTaskInBuilder(task: TaskDto) {
        // Opens the task through openTaskInBuilder with an empty ready callback.
        openTaskInBuilder(task.id) {}
    }

    fun refreshIssues(pair: String = ""): Job =
        viewModelScope.launch {
            // Recorded before the request so the race check below can compare against the latest
            // call.
            lastIssuesPair = pair
            // A successful load marks the app online even when its answer is discarded as stale.
            runCatching { repo.loadIssues(pair) }
                .onSuccess {
                    // A slower answer for a pair asked before the last one is not shown over it.
                    if (lastIssuesPair == pair) _issues.value = it
                    online.value = true
                }.onFailure { e ->
                    online.value = false
                    message.value = e.message ?: "Не удалось получить задания"
                }
        }

    fun loadIssueResults(issueId: Long): Job =
        viewModelScope.launch {
            // Old results are cleared first, so the screen never shows another issue's results
            // while loading.
            _issueResults.value = null
            busy.value = true
            runCatching { repo.loadIssueResults(issueId) }
                .onSuccess { _issueResults.value = it }
                .onFailure { e -> message.value = e.message ?: "Не удалось получить результаты" }
            busy.value = false
        }

    fun clearIssueResults() { _issueResults.value = null; _submissionDetail.value = null }

    fun loadSubmission(submissionId: Long): Job =
        viewModelScope.launch {
            // Ids of zero or less are ignored before busy is touched.
            if (submissionId <= 0) return@launch
            busy.value = true
            // The previous submission is cleared so it is not shown while the new one loads.
            _submissionDetail.value = null
            runCatching { repo.loadSubmission(submissionId) }
                .onSuccess { _submissionDetail.value = it }
                .onFailure { message.value = it.message ?: "Не удалось открыть работу ученика" }
            busy.value = false
        }

    fun clearSubmission() { _submissionDetail.value = null }

    fun transferIssueMarks(issueId: Long, lessonId: Long): Job =
        viewModelScope.launch {
            // Ids of zero or less are ignored. Unlike transferWork, this does not refuse to start
            // while busy is set.
            if (issueId <= 0L || lessonId <= 0L) return@launch
            busy.value = true
            val response = runCatching {
                repo.transferIssueMarks(issueId, lessonId)
            }.getOrElse {
                message.value = it.message ?: "Не удалось перенести оценки"
                busy.value = false
                return@launch
            }
            // A blank server message falls back to the default success text.
            message.value = response.message.ifBlank { "Оценки перенесены в журнал" }
            // Results and the selected journal are reloaded, each with its errors ignored, so the
            // moved marks show in both places.
            runCatching { repo.loadIssueResults(issueId) }
                .onSuccess { _issueResults.value = it }
            runCatching {
                val pair = selectedPair.value
                val period = selectedPeriod.value.toLong()
                if (pair.isNotBlank() && period > 0) repo.refreshJournal(pair, period)
            }
            busy.value = false
        }

    fun setIssueRevoked(issue: IssueDto, revoked: Boolean): Job =
        viewModelScope.launch {
            // The id is marked busy until the request ends, on success and on failure.
            issueBusyIds.value = issueBusyIds.value + issue.id
            runCatching { repo.setIssueRevoked(issue.id, revoked) }
                .onSuccess {
                    // Un-revoking recomputes the state from the issue's dates, since "revoked" no
                    // longer applies.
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

    /**
     * Переключить видимость задания ([hidden] — скрыть или вернуть).
     * Сохраняется на сервере; локально список сразу обновляется.
     */
    fun setIssueHidden(issue: IssueDto, hidden: Boolean) = viewModelScope.launch {
        // Only the hidden flag on the matching entry changes; the list is not reloaded.
        issueBusyIds.value = issueBusyIds.value + issue.id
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
        // busy is set without checking it, and cleared once the request ends either way.
        busy.value = true
        runCatching {
            repo.reissue(issue.id, opens, closes, minutes, attempts,
                shuffle, showAnswers, strictTime, oneByOne, onlyMissing, hideOld)
        }.onSuccess {
            // The text names how many students the repeat reached, or the whole class when it was
            // not targeted.
            message.value = "«${issue.title}» выдано снова: " +
                if (it.targeted) "учеников — ${it.students}" else "всему классу"
            // The pair's issues are fetched again and merged with issues of other pairs, then
            // sorted by id from newest. Example: fresh ids 9 and 5 for this pair plus id 7 for
            // another pair give 9, 7, 5. A failed fetch keeps the old list.
            runCatching { repo.loadIssues(issue.pair) }
                .onSuccess { fresh -> _issues.value = (fresh + _issues.value.filter { it.pair != issue.pair }).sortedByDescending { it.id } }
            // Called only after success, once the list merge has been tried.
            onDone()
        }.onFailure { message.value = it.message ?: "Не удалось выдать задание снова" }
        busy.value = false
    }

    /** Удалить задание. Загруженные результаты этого задания тоже сбрасываются. */
    fun deleteIssue(issue: IssueDto, onDone: () -> Unit = {}) = viewModelScope.launch {
        // The id is marked busy until the request ends, on success and on failure.
        issueBusyIds.value = issueBusyIds.value + issue.id
        runCatching { repo.deleteIssue(issue.id) }
            .onSuccess {
                _issues.value = _issues.value.filterNot { it.id == issue.id }
                // Loaded results are dropped only when they belong to the deleted issue.
                if (_issueResults.value?.issue?.id == issue.id) clearIssueResults()
                message.value = "Задание «${issue.title}» удалено"
                onDone()
            }
            .onFailure { message.value = it.message ?: "Не удалось удалить задание" }
        issueBusyIds.value = issueBusyIds.value - issue.id
    }

    /** Состояние задания по датам. */
    private fun stateByDates(i: IssueDto): String {
        // Dates are compared as ISO text. Example: an opening date after today gives "upcoming"; a
        // closing date before today gives "finished"; a closing date equal to today still gives
        // "active". Blank dates never match.
        val today = LocalDate.now().toString()
        return when {
            i.opens.isNotBlank() && i.opens > today -> "upcoming"
            i.closes.isNotBlank() && i.closes < today -> "finished"
            else -> "active"
        }
    }

    /** Загружает табель по паре и периоду. */
    fun loadReport(pair: String = selectedPair.value, period: Long = selectedPeriod.value) = viewModelScope.launch {
        // Defaults are read when the call is made, so the selected pair and period are used; a
        // blank pair loads nothing.
        if (pair.isBlank()) return@launch
        reportBusy.value = true
        val result = runCatching { repo.loadReport(pair, period) }
        if (result.isSuccess) {
            _report.value = result.getOrThrow()
            online.value = true
        } else {
            // On failure the previous report stays and online is left unchanged.
            message.value = result.exceptionOrNull()?.message ?: "Не удалось получить ведомость"
        }
        reportBusy.value = false
    }

    /**
     * Задаёт итоговую оценку ученику за период вручную; пустое значение снимает оценку.
     * Строку в табеле меняем сразу, не дожидаясь ответа сервера, а при ошибке возвращаем прежние строки.
     */
    fun setFinalMark(studentId: Long, value: String) = viewModelScope.launch {
        // Nothing happens without a loaded report or when the report has no period id.
        val r = _report.value ?: return@launch
        val periodId = r.period?.id ?: return@launch
        val before = r.rows
        // The row changes before the server answers. Only the old rows are kept for rollback, so
        // any later changes to the report are replaced by them on failure.
        _report.value = r.copy(rows = r.rows.map { if (it.student_id == studentId) it.copy(final = value) else it })
        runCatching { repo.saveFinalMark(studentId, r.subject_id, periodId, value) }
            .onSuccess {
                message.value = if (value.isBlank()) "Итоговая оценка снята" else "Итоговая оценка сохранена"
            }
            .onFailure {
                _report.value = _report.value?.copy(rows = before)
                message.value = it.message ?: "Не удалось сохранить итоговую оценку"
            }
    }

    /**
     * Проставляет итоговые «по среднему» всем ученикам, у которых итоговой ещё нет, а предложенная есть.
     * Сохраняет по одному ученику и останавливается на первой ошибке.
     */
    fun setFinalsBySuggested() = viewModelScope.launch {
        // Works on the currently loaded report; without one, or without a period id, it does
        // nothing.
        val r = _report.value ?: return@launch
        val periodId = r.period?.id ?: return@launch
        // Only rows with no final mark but a non-blank suggestion are filled. Example: 30 rows of
        // which 8 qualify gives 8 saves; if the third fails, two are kept and the message reads
        // "Сохранено 2 из 8" with the error.
        val pending = r.rows.filter { it.final.isBlank() && it.suggested.isNotBlank() }
        if (pending.isEmpty()) {
            message.value = "Всем уже выставлены итоговые оценки"
            return@launch
        }
        // Пока идёт сохранение, табель помечен как занятый.
        reportBusy.value = true
        var saved = 0
        var firstError: String? = null
        for (row in pending) {
            // Each save is awaited before the next, so at most one request is in flight.
            val ok = runCatching { repo.saveFinalMark(row.student_id, r.subject_id, periodId, row.suggested) }
                .onFailure { firstError = it.message ?: "Не удалось сохранить итоговую оценку" }
                .isSuccess
            if (!ok) break
            saved++
            // Сразу обновляем строку этого ученика в табеле.
            _report.value = _report.value?.let { cur ->
                cur.copy(rows = cur.rows.map {
                    // Updates the row in the report as it stands now, not in the snapshot taken at
                    // the start, so other changes made meanwhile are kept.
                    if (it.student_id == row.student_id) it.copy(`final` = row.suggested) else it
                })
            }
        }
        reportBusy.value = false
        message.value = if (firstError == null) {
            "Итоговые оценки по среднему: $saved"
        } else {
            "Сохранено $saved из ${pending.size}. $firstError"
        }
    }

    /** Сбрасывает загруженный табель. */
    fun clearReport() { _report.value = null }

    /**
     * Запускает действие с обменом с сервером, сообщает результат в общее поле message
     * и на время выполнения увеличивает счётчик apiBusy.
     */
    fun <T> launchApi(
        done: String? = null,
        onError: (String) -> Unit = {},
        block: suspend () -> T,
        onOk: (T) -> Unit = {},
    ): Job = viewModelScope.launch {
        // Incremented before the block and decremented in finally, so the counter stays positive
        // exactly while some block is running, cancellation included.
        apiBusy.value += 1
        try {
            // onOk runs first, then the done text is shown only when one was given; the same error
            // text goes to message and to onError.
            runCatching { block() }
                .onSuccess {
                    onOk(it)
                    if (done != null) message.value = done
                }
                .onFailure {
                    // Отмену корутины не показываем как ошибку, а пробрасываем дальше.
                    if (it is CancellationException) throw it
                    val text = it.message ?: "Не удалось выполнить действие"
                    message.value = text
                    onError(text)
                }
        } finally {
            apiBusy.value -= 1
        }
    }

    fun toast(text: String) {
        // Lets screens post text into the shared message slot.
        message.value = text
    }

    private fun openDraft(draft: TaskDraft?, dirty: Boolean) {
        // The single place where draft and dirty flag are set together; closeDraft and takeAiDraft
        // go through it.
        builderDraft.value = draft
        builderDirty.value = dirty
    }

    fun updateDraft(d: TaskDraft) {
        // Any edit from the UI marks the draft as changed.
        builderDraft.value = d
        builderDirty.value = true
    }

    fun closeDraft() = openDraft(null, false)

    // Тихо узнаём, подключён ли помощник-ИИ. Ошибку не показываем —
    // просто пункты ИИ останутся недоступны.
    fun checkAi() = viewModelScope.launch {
        // A failure leaves the value null, which means unknown rather than unavailable.
        runCatching { repo.aiAvailable() }.onSuccess { aiAvailable.value = it }
    }

    // Опрашивает задачу ИИ, пока она в работе; после 4 ошибок подряд или 150 попыток сдаётся.
    private fun pollAi(jobId: Long, onDone: (AiJobDto) -> Unit) {
        // Any earlier poll is cancelled, so only the latest job's status reaches aiJob.
        aiPollJob?.cancel()
        aiPollJob = viewModelScope.launch {
            aiBusy.value = true
            // Counts consecutive request failures; a successful response resets it. Example: fail,
            // fail, success, fail leaves it at 1, while four failures in a row end the poll with
            // the error text.
            var fails = 0
            // At most 150 tries. With 2.5 s between checks of a running job, polling stops after
            // about 375 s plus request time.
            repeat(150) {
                val job = runCatching { repo.aiJob(jobId) }.getOrElse { e ->
                    fails++
                    if (fails >= 4) {
                        message.value = e.message ?: "Не удалось получить ответ нейросети"
                        aiBusy.value = false
                        return@launch
                    }
                    // A failed request waits 3 s; return@repeat then moves on to the next try and
                    // uses it up.
                    delay(3000)
                    return@repeat
                }
                fails = 0
                aiJob.value = job
                // "работаем" means still running and waits for the next poll. "ошибка" ends with
                // an error message; any other status ends the poll as finished and calls onDone.
                when (job.status) {
                    "работаем" -> delay(2500)
                    else -> {
                        aiBusy.value = false
                        if (job.status == "ошибка") {
                            message.value = "Нейросеть не ответила: ${job.error ?: ""}"
                        } else {
                            onDone(job)
                        }
                        return@launch
                    }
                }
            }
            // Reached only when all tries ran out with the job still running.
            aiBusy.value = false
            message.value = "Нейросеть не ответила вовремя — попробуйте ещё раз"
        }
    }

    fun cancelAi() {
        // Both the sending coroutine and the poll are stopped, and job, busy flag and draft are
        // cleared, so the next request starts clean.
        aiStartJob?.cancel()
        aiPollJob?.cancel()
        aiBusy.value = false
        aiJob.value = null
        aiTaskDraft.value = null
    }

    // ИИ составляет задание по теме, уровню и набору типов.
    fun startAiTask(
        pair: String,
        topic: String,
        grade: String,
        level: String,
        kinds: List<String>,
        count: Int
    ) {
        // A previous AI request is cancelled, its draft included, before the new one starts.
        cancelAi()
        aiBusy.value = true
        aiStartJob = viewModelScope.launch {
            val jobId = try {
                // CancellationException is rethrown so cancelAi can stop this coroutine; any other
                // failure ends the request with a message.
                repo.startAiTask(pair, topic, grade, level, kinds, count)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                aiBusy.value = false
                message.value = e.message ?: "Не удалось отправить запрос"
                return@launch
            }
            // pollAi starts its own coroutine and replaces aiPollJob. A finished job with no
            // questions leaves no draft and shows no message.
            pollAi(jobId) { job ->
                val questions = job.questions.orEmpty()
                if (questions.isNotEmpty()) aiTaskDraft.value = aiJobToDraft(job, pair, grade)
            }
        }
    }

    private fun aiJobToDraft(job: AiJobDto, pair: String, grade: String): TaskDraft {
        // Title rule. With a variant label the topic is used, or "Вариант <label>" when the topic
        // is blank; without a label the job title is used, or "Задание". Example: label "2" with a
        // blank topic gives "Вариант 2".
        val label = job.variant_label.orEmpty()
        val title = when {
            label.isNotBlank() -> job.topic.orEmpty().ifBlank { "Вариант $label" }
            else -> job.title.orEmpty().ifBlank { "Задание" }
        }
        return TaskDraft.fromItems(
            pair = pair,
            title = title,
            topic = job.topic.orEmpty(),
            grade = job.grade.orEmpty().ifBlank { grade },
            items = job.questions.orEmpty(),
            source = buildString {
                // The source line reads "Вариант <label> составлен нейросетью" or "Составлено
                // нейросетью", followed by the author in brackets when present and a reminder to
                // check before saving.
                append(if (label.isNotBlank()) "Вариант $label составлен нейросетью" else "Составлено нейросетью")
                job.who?.let { append(" ($it)") }
                append(" — проверьте перед сохранением")
            },
            variantGroup = job.variant_group.orEmpty(),
            variantLabel = label
        )
    }

    // ===== AI · вариант =====
    fun startAiVariant(taskId: Long, pair: String) {
        // Cancels any AI request already running, as startAiTask does.
        cancelAi()
        aiBusy.value = true
        aiStartJob = viewModelScope.launch {
            // A variant with no questions shows a message instead of leaving the draft empty.
            runCatching { repo.startVariant(taskId, pair) }
                .onSuccess { jid -> pollAi(jid) { job ->
                    // Готовый вариант сохраняем как черновик ИИ; в редакторе он открывается через takeAiDraft.
                    if (!job.questions.isNullOrEmpty()) aiTaskDraft.value = aiJobToDraft(job, pair, job.grade ?: "")
                    else message.value = "Нейросеть не прислала вопросы для варианта — попробуйте ещё раз"
                } }
                .onFailure {
                    // Cancellation is rethrown so cancelAi can stop this coroutine; other failures
                    // end the request with a message.
                    if (it is kotlinx.coroutines.CancellationException) throw it
                    aiBusy.value = false
                    message.value = it.message ?: "Не удалось отправить запрос"
                }
        }
    }

    // Взять готовый ИИ-вариант как черновик задания — открыть в редакторе.
    fun takeAiDraft(): Boolean {
        // Returns false when no AI draft is waiting. Otherwise the draft and job are cleared and
        // the draft opens as dirty, since it is not saved yet.
        val d = aiTaskDraft.value ?: return false
        aiTaskDraft.value = null; aiJob.value = null
        openDraft(d, dirty = true)
        return true
    }

    // ===== AI · домашка к уроку =====
    fun startAiHomework(lessonId: Long, wish: String, mode: String) {
        // The finished homework job has an empty onDone, so its result stays in aiJob for the
        // screen to read.
        cancelAi()
        aiBusy.value = true
        aiStartJob = viewModelScope.launch {
            runCatching { repo.startAiHomework(lessonId, wish, mode) }
                .onSuccess { jid -> pollAi(jid) { } }
                .onFailure {
                    if (it is kotlinx.coroutines.CancellationException) throw it
                    aiBusy.value = false
                    message.value = it.message ?: "Не удалось отправить запрос"
                }
        }
    }

    // Раздать индивидуальные задания по уроку.
    fun applyIndividualHomework(lessonId: Long, items: List<IndividualHwItem>, onDone: () -> Unit) =
        viewModelScope.launch {
            // The success text includes whatever value the repository returns; onDone runs only on
            // success.
            runCatching { repo.applyIndividualHomework(lessonId, items) }
                .onSuccess { message.value = "Индивидуальные задания розданы: $it"; onDone() }
                .onFailure { message.value = it.message ?: "Не удалось раздать задания" }
        }

    /**
     * A new draft takes the pair's class name as its grade and starts with one blank question of
     * kind "one"; it is dirty because nothing is saved.
     */
    fun newDraft(pair: String) { val p = pairs.value.find { it.key == pair }
        openDraft(TaskDraft(pair = pair, grade = p?.className ?: "", questions = listOf(DraftQ.blank("one"))), dirty = true) }

    // Загрузить полное задание с сервера и открыть в редакторе. Возвращает false при ошибке (тост уже показан).
    private suspend fun loadDraftFromServer(taskId: Long): Boolean {
        // The return inside onFailure leaves the whole function, since onFailure is inline. A task
        // the user cannot edit opens with a read-only note naming its author.
        runCatching { repo.loadTaskFull(taskId) }
            .onSuccess { t -> openDraft(TaskDraft.fromItems(t.id, selectedPair.value, t.title.orEmpty(), t.topic.orEmpty(),
                t.grade.orEmpty(), t.questions.orEmpty(), t.editable,
                if (t.editable) "" else "Задание другого автора (${t.author.orEmpty()}) — только просмотр. Сделайте копию, чтобы изменить."), dirty = false) }
            .onFailure { message.value = it.message ?: "Не удалось открыть задание"; return false }
        return true
    }

    fun openTaskInBuilder(taskId: Long, onReady: () -> Unit): Job =
        viewModelScope.launch {
            // A second open while the builder is loading is ignored; finally clears the flag even
            // when the coroutine is cancelled.
            if (builderBusy.value) return@launch
            builderBusy.value = true
            try {
                if (loadDraftFromServer(taskId)) onReady()
            } finally {
                builderBusy.value = false
            }
        }

    /** Копирует задание себе и открывает копию в конструкторе. */
    fun copyTaskToMine(taskId: Long, onReady: () -> Unit): Job =
        viewModelScope.launch {
            // The new copy is opened only after the list reloads, and onReady runs only when the
            // copy loaded.
            if (builderBusy.value) return@launch
            builderBusy.value = true
            try {
                runCatching { repo.copyTask(taskId) }.onSuccess { newId ->
                    message.value = "Копия создана — теперь её можно изменить"
                    loadTasks()
                    if (loadDraftFromServer(newId)) onReady()
                }.onFailure {
                    message.value = it.message ?: "Не удалось скопировать задание"
                }
            } finally {
                builderBusy.value = false
            }
        }

    /** Разобрать текст задания в драфт конструктора. */
    fun parseTextToDraft(pair: String, text: String, mode: String, onReady: () -> Unit): Job =
        viewModelScope.launch {
            // builderBusy is set without checking it. return@onSuccess on an empty result still
            // reaches the reset at the end.
            builderBusy.value = true
            runCatching { repo.parseTaskText(text, mode) }.onSuccess { r ->
                val qs = r.questions ?: emptyList()
                if (qs.isEmpty()) {
                    message.value = "В тексте не нашлось вопросов. Проверьте формат или выберите другой режим."
                    return@onSuccess
                }
                // The first question's kind picks the title: "match" gets the matching-pairs
                // title, anything else the generic one.
                val kind = qs.first().kind
                val title = if (kind == "match") "Словарь: соедини пары" else "Новое задание"
                // The parsed draft replaces any open draft and is marked dirty, because it exists
                // only on the device.
                builderDirty.value = true
                builderDraft.value = TaskDraft.fromItems(
                    pair = pair,
                    title = title,
                    topic = "",
                    grade = pairs.value.find { it.key == pair }?.className ?: "",
                    items = qs,
                    source = "Распознано из текста: ${r.kind ?: ""} — проверьте перед сохранением",
                )
                onReady()
            }.onFailure {
                message.value = it.message ?: "Не удалось распознать текст"
            }
            builderBusy.value = false
        }

    fun saveDraft(draft: TaskDraft, onSaved: (Long) -> Unit) = viewModelScope.launch {
        // builderBusy is set without checking it and cleared after the request ends either way.
        builderBusy.value = true
        // Drafts with an id above 0 update the existing task; otherwise a new task is created,
        // with the variant group and label attached.
        val dtos = draft.questions.map { it.toItem() }
        runCatching {
            if (draft.id > 0) repo.updateTaskFull(draft.id, draft.title, draft.topic, draft.grade, dtos)
            else repo.createTaskFull(draft.pair, draft.title, draft.topic, draft.grade, dtos, draft.variantGroup, draft.variantLabel)
        }.onSuccess { result ->
            val details = result.skipped.takeIf { it > 0 }?.let { ". Не заполнено и пропущено: $it" }.orEmpty()
            message.value = "Задание сохранено: вопросов ${result.saved}$details"
            closeDraft()
            // The list reloads for the draft's pair, or the selected pair when the draft has none.
            loadTasks(draft.pair.ifBlank { selectedPair.value })
            onSaved(result.task_id)
        }.onFailure { message.value = it.message ?: "Не удалось сохранить задание" }
        builderBusy.value = false
    }

    fun addNews(title: String, body: String, pinned: Boolean) = viewModelScope.launch {
        // After publishing, the news list is reloaded from the server.
        runCatching { repo.addNews(title, body, pinned) }
            .onSuccess { message.value = "Новость опубликована"; refreshNews() }
            .onFailure { message.value = it.message ?: "Не удалось опубликовать новость" }
    }

    fun deleteNews(id: Long) = viewModelScope.launch {
        // The deleted item is removed locally instead of reloading the list.
        runCatching { repo.deleteNews(id) }
            .onSuccess { _news.value = _news.value.filterNot { it.id == id }; message.value = "Новость удалена" }
            .onFailure { message.value = it.message ?: "Не удалось удалить новость" }
    }

    fun refreshHistory(pair: String = selectedPair.value) = viewModelScope.launch {
        // The default is read at call time; a blank pair loads nothing.
        if (pair.isBlank()) return@launch
        runCatching { repo.loadHistory(pair) }
            .onSuccess { _history.value = it }
            .onFailure { message.value = it.message ?: "Не удалось получить историю" }
    }

    fun refreshMaterials() = viewModelScope.launch {
        runCatching { repo.loadMaterials() }
            .onSuccess { _materials.value = it }
            .onFailure { message.value = it.message ?: "Не удалось получить материалы" }
    }

    // Материалы
    fun saveMaterial(title: String, body: String, lessonId: Long) = viewModelScope.launch {
        // busy is set without checking it, and the list is reloaded after a successful save.
        busy.value = true
        runCatching { repo.saveMaterial(title, body, lessonId) }.onSuccess {
            message.value = "Материал сохранён"
            refreshMaterials()
        }.onFailure { message.value = it.message ?: "Не удалось сохранить материал" }
        busy.value = false
    }

    fun deleteMaterial(id: Long) = viewModelScope.launch {
        // After a successful delete the list is reloaded from the server.
        runCatching { repo.deleteMaterial(id) }.onSuccess { refreshMaterials() }
            .onFailure { message.value = it.message ?: "Не удалось удалить материал" }
    }

    /**
     * A new edition of an approved plan: a draft copy, one version up, whose topics keep their
     * lessons. The result is the new edition's row in the plan list.
     */
    suspend fun startPlanRedo(planId: Long): Result<KtpPlanRowDto> = runCatching {
        // Three steps in order: read the plan for its revision, ask for a new edition at that
        // revision, then reload the list. The new row is the one with the same class and subject
        // and a version one higher, searched in the user's own plans and then the school's.
        // Example: version 3 looks for version 4. If none matches, first throws and runCatching
        // turns that into a failed result.
        val plan = repo.ktpPlan(planId)
        repo.ktpAction(planId, plan.revision, "new_edition", null)
        val list = repo.ktpList()
        (list.mine + list.school?.all.orEmpty()).first {
            it.class_name == plan.class_name && it.subject_name == plan.subject_name && it.version == plan.version + 1
        }
    }

    fun refreshMyClass(classId: Long = 0, periodId: Long = 0) = viewModelScope.launch {
        // Zero for class or period is passed on as is; what the repository makes of it is up to
        // it.
        runCatching { repo.loadMyClass(classId, periodId) }
            .onSuccess { _myClass.value = it }
            .onFailure { message.value = it.message ?: "Не удалось получить данные класса" }
    }

    fun loadStudents(classId: Long) = viewModelScope.launch {
        // loading wraps only this request; on failure the previous list stays.
        loading = true
        runCatching { repo.students(classId) }
            .onSuccess { classStudents.value = it }
            .onFailure { message.value = it.message ?: "Не удалось получить список учеников" }
        loading = false
    }

    /** Создать недостающие логины учеников и родителей; onDone получает текст ошибки или пустой список. */
    fun resetStudentsCredentials(classId: Long, onDone: (Any?) -> Unit) = viewModelScope.launch {
        // loading is cleared before the callbacks run. onDone receives an empty list on success
        // and the error text on failure, so the caller tells them apart by type.
        loading = true
        val result = runCatching { repo.generateAccounts(classId, false) }
        loading = false
        result.onSuccess { handout.value = it; onDone(emptyList<String>()) }
            .onFailure { onDone(it.message ?: "Не удалось создать логины") }
    }

    fun refreshAdminDashboard() = viewModelScope.launch {
        // Admins only, and never two runs at once.
        if (userRole.value != "admin" || adminBusy.value) return@launch
        adminBusy.value = true
        runCatching { repo.loadAdminDashboard() }
            .onSuccess {
                _adminDashboard.value = it
                // A successful dashboard load also marks the app online, and a failure marks it
                // offline.
                online.value = true
            }
            .onFailure {
                online.value = false
                message.value = it.message ?: "Не удалось обновить панель администратора"
            }
        adminBusy.value = false
    }

    fun refreshAdminUsers(role: String = "all") = viewModelScope.launch {
        // Admins only; role defaults to "all".
        if (userRole.value != "admin") return@launch
        runCatching { repo.loadAdminUsers(role) }
            .onSuccess { _adminUsers.value = it }
            .onFailure { message.value = it.message ?: "Не удалось получить пользователей" }
    }

    fun setAdminUserActive(userId: Long, active: Boolean) = viewModelScope.launch {
        if (userRole.value != "admin") return@launch
        // After a status change the user list and the dashboard are both reloaded.
        runCatching { repo.setAdminUserActive(userId, active) }.fold(
            onSuccess = {
                message.value = if (active) "Учётная запись включена" else "Учётная запись отключена"
                refreshAdminUsers()
                refreshAdminDashboard()
            },
            onFailure = { message.value = it.message ?: "Не удалось изменить статус" }
        )
    }

    fun resetAdminUserPassword(userId: Long, password: String) = viewModelScope.launch {
        // Admins only; only a message follows, nothing is reloaded.
        if (userRole.value != "admin") return@launch
        runCatching { repo.resetAdminUserPassword(userId, password) }.fold(
            onSuccess = { message.value = "Пароль изменён. Пользователю потребуется войти заново." },
            onFailure = { message.value = it.message ?: "Не удалось изменить пароль" }
        )
    }

    fun refreshAdminClasses() = viewModelScope.launch {
        // Admins only; on failure the previous classes stay.
        if (userRole.value != "admin") return@launch
        runCatching { repo.loadAdminClasses() }.fold(
            onSuccess = { _adminClasses.value = it },
            onFailure = { message.value = it.message ?: "Не удалось получить классы" }
        )
    }

    fun saveAdminClass(classId: Long, name: String, teacherUserId: Long) = viewModelScope.launch {
        if (userRole.value != "admin") return@launch
        // After saving, classes, dashboard and the pair list are reloaded, since class names
        // appear in pairs.
        runCatching { repo.saveAdminClass(classId, name, teacherUserId) }.fold(
            onSuccess = {
                message.value = "Класс сохранён"
                refreshAdminClasses()
                refreshAdminDashboard()
                repo.refreshPairs()
            },
            onFailure = { message.value = it.message ?: "Не удалось сохранить класс" }
        )
    }

    fun addAdminClass(name: String, teacherUserId: Long) = viewModelScope.launch {
        if (userRole.value != "admin") return@launch
        // Same follow-up reloads as saveAdminClass.
        runCatching { repo.addAdminClass(name, teacherUserId) }.fold(
            onSuccess = {
                message.value = "Класс создан"
                refreshAdminClasses()
                refreshAdminDashboard()
                repo.refreshPairs()
            },
            onFailure = { message.value = it.message ?: "Не удалось создать класс" }
        )
    }

    fun refreshProfile(): Job = viewModelScope.launch {
        // Failures are silent, so the previous profile stays.
        runCatching { repo.loadProfile() }.onSuccess { _profile.value = it }
    }

    fun changePassword(old: String, new: String): Job = viewModelScope.launch {
        busy.value = true
        runCatching { repo.changePassword(old, new) }.onSuccess {
            message.value = "Пароль изменён. Войдите заново."
            // After a password change the saved token of the current user is forgotten and the app
            // drops to login.
            repo.prefs.forgetSavedToken(repo.prefs.userId)
            savedAccounts.value = repo.savedAccounts()
            loggedIn.value = false
        }.onFailure { message.value = it.message ?: "Не удалось изменить пароль" }
        busy.value = false
    }

    fun refreshNews(): Job = viewModelScope.launch {
        // Failures are silent; the previous news list stays.
        runCatching { repo.loadNews() }.onSuccess { _news.value = it }
    }

    fun prepareCheck(pair: String = selectedPair.value): Job = viewModelScope.launch {
        // The default is read at call time; a blank pair loads nothing.
        if (pair.isBlank()) return@launch
        runCatching { repo.loadCheckOptions(pair) }
            .onSuccess { _checkOptions.value = it }
            .onFailure { message.value = it.message ?: "Не удалось подготовить проверку" }
    }

    fun startPhotoCheck(uri: Uri, pair: String, studentId: Long, lessonId: Long?, taskId: Long?, what: String) {
        // A running check is cancelled first, and its status and job id are reset before the new
        // upload starts.
        checkJob?.cancel()
        checkJob = viewModelScope.launch {
            checkBusy.value = true
            _checkStatus.value = null
            checkJobId.value = 0L
            val jid = runCatching { repo.startCheck(uri, pair, studentId, lessonId, taskId, what) }.getOrElse {
                message.value = it.message ?: "Не удалось отправить фотографию"
                checkBusy.value = false
                return@launch
            }
            // Published as soon as the server accepts the photo, before any result exists.
            checkJobId.value = jid
            // Poll the check status until it leaves the "in progress" state or attempts run out
            repeat(100) {
                val status = runCatching { repo.checkStatus(jid) }.getOrElse {
                    message.value = it.message ?: "Не удалось получить результат проверки"
                    checkBusy.value = false
                    return@launch
                }
                // Each status is published, so the screen can show progress while the job is
                // running.
                _checkStatus.value = status
                if (status.status != "работаем") {
                    checkBusy.value = false
                    return@launch
                }
                delay(2500)
            }
            checkBusy.value = false
            message.value = "Проверка заняла слишком много времени"
        }
    }

    fun savePhotoCheck(jobId: Long, grade: String, comment: String) = viewModelScope.launch {
        busy.value = true
        // After a saved check the journal is refreshed so the new grade shows.
        runCatching { repo.saveCheck(jobId, grade, comment) }
            .onSuccess {
                message.value = "Проверка сохранена"
                refresh()
            }
            .onFailure { message.value = it.message ?: "Не удалось сохранить проверку" }
        busy.value = false
    }

    fun clearCheckResult() {
        // Clears only the result; a running check coroutine is not cancelled here.
        _checkStatus.value = null
        checkJobId.value = 0L
    }

    fun refreshDiary(periodId: Long = 0) = viewModelScope.launch {
        // busy is set without checking it. A default period of 0 is passed on as is.
        busy.value = true
        runCatching { repo.loadDiary(periodId) }
            .onSuccess {
                _diary.value = it
                online.value = true
            }
            .onFailure {
                online.value = false
                message.value = it.message ?: "Не удалось обновить дневник"
            }
        busy.value = false
    }

    fun refreshLearnerIssues() = viewModelScope.launch {
        // On failure the previous list stays.
        runCatching { repo.loadLearnerIssues() }
            .onSuccess { _learnerIssues.value = it }
            .onFailure { message.value = it.message ?: "Не удалось получить задания" }
    }

    fun startLearnerWork(issueId: Long) = viewModelScope.launch {
        // The previous result is cleared before the work opens, so reportWorkPresence sees the new
        // work as not submitted.
        busy.value = true
        _learnerWorkResult.value = null
        runCatching { repo.startLearnerWork(issueId) }
            .onSuccess {
                _learnerWork.value = it
            }
            .onFailure { message.value = it.message ?: "Не удалось открыть задание" }
        busy.value = false
    }

    fun submitLearnerWork(answers: Map<String, Any>) = viewModelScope.launch {
        // Nothing is sent without an open work.
        val work = _learnerWork.value ?: return@launch
        busy.value = true
        runCatching { repo.submitLearnerWork(work, answers) }
            .onSuccess {
                _learnerWorkResult.value = it
                // After submitting, the result is kept and the learner's issue list reloads.
                refreshLearnerIssues()
            }
            .onFailure { message.value = it.message ?: "Не удалось отправить работу" }
        busy.value = false
    }

    // Only reported while a work is open and not yet submitted.
    fun reportWorkPresence(away: Boolean) = viewModelScope.launch {
        // Nothing is reported without an open work, or once a result exists.
        val work = _learnerWork.value ?: return@launch
        if (_learnerWorkResult.value != null) return@launch
        repo.reportWorkPresence(work.submission, away)
    }

    /** Сбросить состояние открытой работы. */
    fun closeLearnerWork() {
        // Clearing both fields also stops reportWorkPresence from sending anything.
        _learnerWork.value = null
        _learnerWorkResult.value = null
    }

    /** Включить локальную блокировку приложения личным PIN. */
    fun enableAppLock(pin: String, useBiometric: Boolean) {
        // Only the length is checked here: fewer than 4 characters is refused.
        if (pin.length < 4) {
            message.value = "PIN должен содержать минимум 4 цифры"
            return
        }
        // The PIN is stored before the flags, then the in-memory flows are updated to match and
        // the prompt is marked done.
        repo.prefs.setPin(pin)
        repo.prefs.lockEnabled = true
        repo.prefs.biometricEnabled = useBiometric
        repo.prefs.securityPromptDismissed = false
        lockEnabled.value = true
        biometricEnabled.value = useBiometric
        securitySetupPending.value = false
        appLocked.value = false
    }

    /** Выключить локальную блокировку. */
    fun disableAppLock() {
        // Prefs are cleared first, then the flows; the biometric option goes off with the lock.
        repo.prefs.clearLocalLock()
        lockEnabled.value = false
        biometricEnabled.value = false
        appLocked.value = false
    }

    /** Снятие блокировки личным PIN, с защитой от перебора. */
    internal fun unlockWithPin(pin: String): PinResult {
        // Failures and the lockout deadline live in prefs, so they survive restarts.
        val prefs = repo.prefs
        val now = System.currentTimeMillis()
        // While a cooldown is running, even a correct PIN is refused. Seconds round up: 29,400 ms
        // left gives 30.
        if (prefs.pinLockedUntil > now) {
            val sec = ((prefs.pinLockedUntil - now) / 1000L + 1L).toInt()
            return PinResult.Locked(sec)
        }
        // A correct PIN resets the failure count and the cooldown.
        if (prefs.verifyPin(pin)) {
            prefs.pinFailures = 0
            prefs.pinLockedUntil = 0L
            appLocked.value = false
            return PinResult.Ok
        }
        val fails = prefs.pinFailures + 1
        prefs.pinFailures = fails
        // The tenth wrong PIN in a row signs the user out instead of starting another cooldown.
        if (fails >= PIN_MAX_ATTEMPTS) {
            forceRelogin()
            return PinResult.LoggedOut
        }
        if (fails >= 5) {
            // Cooldown doubles from the fifth failure: fails 5, 6, 7, 8 and 9 give 30, 60, 120,
            // 240 and 480 s. The shift is capped at 4, so 480 s is the longest.
            val delaySec = PIN_COOLDOWN_BASE_SEC * (1 shl (fails - 5).coerceAtMost(4))
            prefs.pinLockedUntil = now + delaySec * 1000L
            return PinResult.Locked(delaySec)
        }
        // Failures one to four only report how many tries remain. Example: after the first wrong
        // PIN this is 10 − 1 = 9.
        return PinResult.Wrong(PIN_MAX_ATTEMPTS - fails)
    }

    /**
     * Превышен лимит попыток PIN: выходим из аккаунта, снимаем локальную блокировку,
     * забываем сохранённые токены и очищаем общие файлы.
     */
    private fun forceRelogin() {
        // The active user id is read before clearAuth, since it is needed afterwards to forget
        // that user's saved token.
        val prefs = repo.prefs
        val activeUserId = prefs.userId
        prefs.clearLocalLock()
        prefs.clearAuth()
        if (activeUserId > 0) prefs.forgetSavedToken(activeUserId)
        // All saved tokens are dropped, so no saved account can be reopened without a password.
        // Queued operations are not cleared here.
        prefs.forgetAllSavedTokens()
        repo.clearSharedFiles()
        lockEnabled.value = false
        biometricEnabled.value = false
        appLocked.value = false
        savedAccounts.value = repo.savedAccounts()
        loggedIn.value = false
        message.value = "Слишком много неверных PIN. Войдите заново по логину и паролю " +
            "— несинхронизированные оценки сохранены на телефоне."
    }

    /** Снятие блокировки биометрией успешно — счётчик ошибок PIN сбрасываем. */
    fun unlockBiometric() {
        // A biometric unlock resets the PIN counter and cooldown, as a correct PIN does.
        repo.prefs.pinFailures = 0
        repo.prefs.pinLockedUntil = 0L
        appLocked.value = false
    }

    /** Заблокировать приложение вручную. */
    fun lockNow() {
        // Manual locking only works when the lock is on, a PIN is stored and a user is logged in.
        if (repo.prefs.lockEnabled && repo.prefs.hasPin() && loggedIn.value) {
            appLocked.value = true
        }
    }

    /** Приложение ушло с экрана: запоминаем момент ухода для [onAppForeground]. */
    fun onAppBackground() {
        // elapsedRealtime counts time in deep sleep too, so time away with the screen off counts
        // toward the grace period.
        backgroundAt = SystemClock.elapsedRealtime()
    }

    /**
     * Приложение вернулось на передний план.
     *
     * Запрашиваем PIN, если приложение было в фоне дольше [BACKGROUND_LOCK_GRACE_MS]
     * или ещё не уходило в фон с момента старта процесса.
     */
    fun onAppForeground() {
        // Nothing to lock without a session, the lock setting and a stored PIN.
        if (!loggedIn.value || !repo.prefs.lockEnabled || !repo.prefs.hasPin()) return
        // Example: back after 8 s stays unlocked; back after 12 s locks, since the grace period is
        // 10 s.
        val away = SystemClock.elapsedRealtime() - backgroundAt
        // backgroundAt == 0 — холодный старт (фон ещё не был). away < 0 — защита от
        // некорректного значения. Иначе блокируем только если ушли надолго.
        if (backgroundAt == 0L || away < 0L || away > BACKGROUND_LOCK_GRACE_MS) {
            appLocked.value = true
        }
    }

    /** Нужен ли PIN для смены активного аккаунта. */
    fun switchNeedsPin(): Boolean = repo.prefs.lockEnabled && repo.prefs.hasPin()

    /**
     * Проверка PIN перед сменой аккаунта: использует обычное разлочивание (с тем же
     * счётчиком ошибок) и при успехе переключает аккаунт.
     */
    internal fun switchAccountWithPin(userId: Long, pin: String): PinResult {
        // Shares the failure counter and cooldown with the lock screen. switchAccount only
        // launches its coroutine, so Ok is returned before the switch has finished.
        val result = unlockWithPin(pin)
        if (result is PinResult.Ok) switchAccount(userId)
        return result
    }

    fun clearMessage() {
        // Screens call this after showing the message, so the same text can be shown again later.
        message.value = null
    }

    companion object {
        const val MAX_PIN_FAILURES = 10

        /** Сколько приложение может быть свёрнуто, чтобы при возврате НЕ запрашивать PIN. */
        private const val BACKGROUND_LOCK_GRACE_MS = 10_000L

        /** Число неверных попыток PIN до принудительного выхода из аккаунта. */
        private const val PIN_MAX_ATTEMPTS = 10

        /** Базовая пауза после 5-й неверной попытки; дальше удваивается (30, 60, 120... c). */
        private const val PIN_COOLDOWN_BASE_SEC = 30
    }
}
