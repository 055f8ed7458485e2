package ru.lannerel.journalteacher.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class JournalRepository(
    private val context: Context,
) {
    val prefs = AppPrefs(context)
    private val db = JournalDatabase.get(context)
    val dao: JournalDao = db.dao()

    private val apiInstance: JournalApi by lazy { ApiFactory(prefs).create() }
    private fun api() = apiInstance
    private val fullInstance: FullApi by lazy { ApiFactory(prefs).createFull() }
    private fun full() = fullInstance

    // Последний отклонённый запрос: код и текст.
    @Volatile
    var lastRejected: Pair<Int, String> = 0 to ""
        private set

    @Volatile
    var lastScheduleFromCache = false
        private set

    // ---- наблюдение ----
    val pairs = dao.observePairs()
    val periods = dao.observePeriods()
    fun students(pair: String) = dao.observeStudents(pair)
    fun lessons(pair: String, period: Long) = dao.observeLessons(pair, period)
    fun marks(pair: String, lesson: Long) = dao.observeMarks(pair, lesson)
    fun pairMarks(pair: String) = dao.observeMarksForPair(pair)
    val pendingCount = dao.observePendingCount()
    fun pendingForLesson(lesson: Long) = dao.observePendingForLesson(lesson)

    private val _workMarks = MutableStateFlow<Map<Pair<Long, Long>, List<WorkMarkDto>>>(emptyMap())
    val workMarks: StateFlow<Map<Pair<Long, Long>, List<WorkMarkDto>>> = _workMarks

    private val worksInstance by lazy { ApiFactory(prefs).createWorks() }
    private val schoolInstance by lazy { ApiFactory(prefs).createSchool() }

    // Сохранённые аккаунты.
    fun savedAccounts() = prefs.savedAccounts()

    // ---- аутентификация ----
    suspend fun login(login: String, password: String): Result<Unit> {
        // Сворачиваем текущее состояние, чтобы переключение между аккаунтами не
        // затирало данные. Ключом переключения остаётся backend userId,
        // а не строка ввода.
        val previousUserId = prefs.userId
        // The current session is stored before the token is cleared, so the catch block can
        // reactivate it by previousUserId if this login fails.
        if (prefs.token.isNotBlank()) prefs.saveCurrentAccount()
        try {
            // The token is blanked before the request so the new login does not run under the
            // previous session. The copy saved above is what allows a rollback.
            prefs.token = ""   // вход без старого токена
            val r = api().login(LoginRequest(login, password))
            val body = r.body()
            // 404 — на сервере нет Android API.
            if (r.code() == 404)
                throw IllegalStateException("На сервере не найден Android API. Обновите серверную часть.")
            if (!r.isSuccessful || body == null || !body.ok || body.token.isNullOrBlank()) {
                throw IllegalStateException(body?.error ?: httpError("Вход", r.code(), r.errorBody()?.string()))
            }
            val incomingUser = body.user
                ?: throw IllegalStateException("Сервер не вернул пользователя")
            // Zero means no earlier user, so nothing is cleared. Local data is wiped only when a
            // different backend id arrives.
            if (previousUserId != 0L && previousUserId != incomingUser.id) {
                // Вошёл другой пользователь — локальные данные прежнего
                // в новую сессию не переносим.
                clearLocalData()
                prefs.offlineCacheAt = 0L
            }
            prefs.userId = incomingUser.id
            prefs.userLogin = login.trim()
            prefs.userName = incomingUser.name.orEmpty()
            prefs.userRole = incomingUser.role.orEmpty()
            prefs.token = body.token
            prefs.school = body.school.orEmpty()
            // Офлайн-синхронизация только для учителя/admin.
            if (prefs.userRole !in listOf("teacher", "admin")) {
                cancelSyncWorkers()       // снимаем фоновую синхронизацию
                clearLocalData()          // локальные данные не нужны
            } else {
                // Классы и периоды пришли в ответе входа — применяем их,
                // иначе запрашиваем отдельно.
                if (body.pairs != null && body.periods != null) {
                    applyPairs(body.pairs, body.periods, body.school)
                } else {
                    refreshPairs()
                }
                schedulePeriodicSync()
            }
            // Успешный вход — активный аккаунт = текущий.
            prefs.saveCurrentAccount(login.trim())
            return Result.success(Unit)
        } catch (e: Throwable) {
            // Ошибка входа: возвращаемся к прежнему аккаунту, если он сохранён.
            if (previousUserId > 0 && prefs.activateSavedAccount(previousUserId)) {
                // прежний аккаунт восстановлен
            } else {
                // Fields written before the failure may already hold the new user. Only the token
                // is reset here.
                prefs.token = ""   // старый сейв не найден — совсем чистим.
            }
            return Result.failure(e)
        }
    }

    // Счётчик ожидающих несинхронизированных операций.
    suspend fun pendingOperationCount(): Int =
        dao.pending().size + dao.pendingLessonOps().size

}
