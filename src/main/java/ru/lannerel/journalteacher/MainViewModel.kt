package ru.lannerel.journalteacher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.Job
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
import ru.lannerel.journalteacher.data.IssueDto
import ru.lannerel.journalteacher.data.IssueResultsResponse
import ru.lannerel.journalteacher.data.JournalRepository
import ru.lannerel.journalteacher.data.LearnerIssueDto
import ru.lannerel.journalteacher.data.LearnerWorkDto
import ru.lannerel.journalteacher.data.LearnerWorkResultDto
import ru.lannerel.journalteacher.data.LessonEntity
import ru.lannerel.journalteacher.data.MarkEntity
import ru.lannerel.journalteacher.data.MaterialDto
import ru.lannerel.journalteacher.data.MyClassResponse
import ru.lannerel.journalteacher.data.NewsDto
import ru.lannerel.journalteacher.data.PairEntity
import ru.lannerel.journalteacher.data.PeriodEntity
import ru.lannerel.journalteacher.data.ProfileDto
import ru.lannerel.journalteacher.data.ReportResponse
import ru.lannerel.journalteacher.data.SavedAccount
import ru.lannerel.journalteacher.data.ScheduleLessonDto
import ru.lannerel.journalteacher.data.StudentEntity
import ru.lannerel.journalteacher.data.SubmissionDetailDto
import ru.lannerel.journalteacher.data.TaskDetailDto
import ru.lannerel.journalteacher.data.TaskDto
import ru.lannerel.journalteacher.data.WorkMarkDto

class MainViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * These hold handles to started coroutines. Each is null until its first launch.
     */
    private var aiPollJob: Job? = null
    private var aiStartJob: Job? = null
    private var backgroundAt: Long = 0L
    private var checkJob: Job? = null
    private var lessonsJob: Job? = null
    private var marksJob: Job? = null
    private var pairMarksJob: Job? = null
    private var pendingJob: Job? = null
    private var studentsJob: Job? = null

    val repo = JournalRepository(app)

    /**
     * Login state is derived only from a non-blank stored token and is read once at construction.
     */
    val loggedIn = MutableStateFlow(repo.prefs.token.isNotBlank())
    val userRole = MutableStateFlow(repo.prefs.userRole)
    val busy = MutableStateFlow(false)
    val message = MutableStateFlow<String?>(null)
    val online = MutableStateFlow(true)
    /**
     * The app starts locked only when a token exists, lock is enabled and a PIN is set. With lock
     * enabled but no PIN, it opens unlocked.
     */
    val appLocked = MutableStateFlow(repo.prefs.token.isNotBlank() && repo.prefs.lockEnabled && repo.prefs.hasPin())
    val lockEnabled = MutableStateFlow(repo.prefs.lockEnabled)
    val biometricEnabled = MutableStateFlow(repo.prefs.biometricEnabled)
    /**
     * The prompt is pending for a logged-in user whose lock is incomplete, unless it was
     * dismissed. For example, lockEnabled = true with no PIN still counts as pending, the same as
     * lock being off.
     */
    val securitySetupPending = MutableStateFlow(
        repo.prefs.token.isNotBlank() &&
            (!repo.prefs.lockEnabled || !repo.prefs.hasPin()) &&
            !repo.prefs.securityPromptDismissed,
    )
    val savedAccounts = MutableStateFlow(repo.savedAccounts())

    /**
     * Equal pairs from the repository collapse to one before reaching the UI.
     * WhileSubscribed(5000) keeps the upstream alive for 5 s after the last collector leaves, so a
     * brief resubscription such as a configuration change does not restart it.
     */
    val pairs: StateFlow<List<PairEntity>> = repo.pairs.map { it.distinct() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val periods: StateFlow<List<PeriodEntity>> =
        repo.periods.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val pendingCount: StateFlow<Int> =
        repo.pendingCount.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * Selections start from the values saved in preferences, so they survive process restarts.
     */
    val selectedPair = MutableStateFlow(repo.prefs.selectedPair)
    val selectedPeriod = MutableStateFlow(repo.prefs.selectedPeriod)
    val selectedLesson = MutableStateFlow(repo.prefs.selectedLesson)

    private val _students = MutableStateFlow<List<StudentEntity>>(emptyList())
    val students: StateFlow<List<StudentEntity>> = _students
    private val _lessons = MutableStateFlow<List<LessonEntity>>(emptyList())
    val lessons: StateFlow<List<LessonEntity>> = _lessons
    private val _marks = MutableStateFlow<List<MarkEntity>>(emptyList())
    val marks: StateFlow<List<MarkEntity>> = _marks
    // Все оценки всех уч. дней пары (многоколоночный журнал) — отдельно
    // от дневных marks, которые трогает селектор дня
    private val _pairMarks = MutableStateFlow<List<MarkEntity>>(emptyList())
    val pairMarks: StateFlow<List<MarkEntity>> = _pairMarks
    // Сводка успеваемости для экрана «Отчёты»
    private val _report = MutableStateFlow<ReportResponse?>(null)
    val report: StateFlow<ReportResponse?> = _report
    val reportBusy = MutableStateFlow(false)
    /**
     * This is a set, so several issues can be marked busy at once, and each id appears only once.
     */
    val issueBusyIds = MutableStateFlow<Set<Long>>(emptySet())

    private val _pendingStudents = MutableStateFlow<Set<Long>>(emptySet())
    val pendingStudents: StateFlow<Set<Long>> = _pendingStudents

    /**
     * This is taken once at construction from the device clock and zone. Nothing here moves it
     * forward when the date changes.
     */
    val selectedDate = MutableStateFlow(LocalDate.now())
    private val _day = MutableStateFlow<DayResponse?>(null)
    val day: StateFlow<DayResponse?> = _day

    // Расписание списком и границы окна дат его последней загрузки
    private val _schedule = MutableStateFlow<List<ScheduleLessonDto>>(emptyList())
    val schedule: StateFlow<List<ScheduleLessonDto>> = _schedule
    /**
     * Both bounds stay null until a schedule window has been loaded.
     */
    private var scheduleWindowStart: LocalDate? = null
    private var scheduleWindowEnd: LocalDate? = null

    private val _tasks = MutableStateFlow<List<TaskDto>>(emptyList())
    val tasks: StateFlow<List<TaskDto>> = _tasks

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
    val checkJobId = MutableStateFlow(0L)
    private val checkBusy = MutableStateFlow(false)

    // Занятие, которое сохраняется сейчас (null — ничего не сохраняется)
    private val savingLesson = MutableStateFlow<Long?>(null)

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
    val adminBusy = MutableStateFlow(false)

    val scheduleBusy = MutableStateFlow(false)

    // Загрузка данных в офлайн-кэш и её текстовый прогресс
    val offlineCacheBusy = MutableStateFlow(false)
    val offlineCacheProgress = MutableStateFlow("")

    /**
     * Initializers and init blocks run in textual order, so this block runs before every property
     * declared below it is set. viewModelScope launches on the main dispatcher with immediate
     * start, so startupRefresh begins at once and runs up to its first suspension. Anything it or
     * bindPair reaches before then must not read the later properties.
     */
    init {
        bindPair()
        if (loggedIn.value) viewModelScope.launch { startupRefresh() }
    }

    // Установленная версия приложения; не удалось прочитать — пустая строка
    private val installedVersion: String = runCatching {
        val ctx = getApplication<Application>()
        @Suppress("DEPRECATION")
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName.orEmpty()
    }.getOrDefault("")
    private val _appUpdate = MutableStateFlow<AppVersionResponse?>(null)
    val appUpdate: StateFlow<AppVersionResponse?> = _appUpdate

    /**
     * This block must stay below installedVersion and _appUpdate so that checkAppUpdate sees them
     * set. Moving it up would let it read them before they are initialized.
     */
    init {
        checkAppUpdate()
    }

    // Оценки за работы по ключу из пары идентификаторов
    val workMarks: StateFlow<Map<Pair<Long, Long>, List<WorkMarkDto>>> = repo.workMarks

    // Пара, для которой последний раз загружались выдачи
    private var lastIssuesPair: String = ""

    // Число выполняемых API-запросов
    private val apiBusy = MutableStateFlow(0)

    // Созданные учётные записи для раздачи
    val handout = MutableStateFlow<AccountsResponse?>(null)

    // Конструктор заданий: черновик и его состояние
    private val builderDraft = MutableStateFlow<TaskDraft?>(null)
    private val builderDirty = MutableStateFlow(false)
    private val builderBusy = MutableStateFlow(false)

    // ИИ: доступность (null — неизвестно), текущая задача и черновик задания
    private val aiAvailable = MutableStateFlow<Boolean?>(null)
    private val aiJob = MutableStateFlow<AiJobDto?>(null)
    private val aiBusy = MutableStateFlow(false)
    private val aiTaskDraft = MutableStateFlow<TaskDraft?>(null)

    companion object {
        const val MAX_PIN_FAILURES = 10
    }
}
