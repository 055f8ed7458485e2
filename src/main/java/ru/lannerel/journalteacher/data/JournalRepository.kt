/*
 * Keeps a teacher's journal usable offline and handles every other request to the school server. A
 * Room database holds pairs, periods, students, lessons and marks. Edits made on the phone are
 * written there together with pending operations, and enqueueSync schedules a SyncWorker; sync
 * sends both queues and applies the server's reply. JournalRepository owns the session state kept
 * in AppPrefs (token, user, role, selected pair, period and lesson), so login, switchAccount and
 * logout keep the database, saved accounts and background jobs in step. Server data comes in
 * through applyPairs and applyJournal, which lay unsent local edits over what the server returned.
 * Most other methods send one request with the stored token, clear the session on HTTP 401 and
 * turn a failed reply into an IllegalStateException carrying the server's text or the httpError
 * fallback.
 */
package ru.lannerel.journalteacher.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.room.withTransaction
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response
import ru.lannerel.journalteacher.SyncWorker

/**
 * Construction opens the Room database through JournalDatabase.get and builds AppPrefs over the
 * same context. The API clients are built lazily on their first request, so creating a repository
 * makes no network call.
 */
class JournalRepository(
    private val context: Context,
) {
    /**
     * Public so screens can read the session and selections directly. When server data arrives,
     * the repository itself rewrites selectedPair, selectedPeriod and selectedLesson if the stored
     * value is no longer among the returned items.
     */
    val prefs = AppPrefs(context)
    private val db = JournalDatabase.get(context)
    /**
     * Exposed for direct reads. Writes that must stay in step with the pending queues go through
     * the repository methods, which wrap them in db.withTransaction.
     */
    val dao: JournalDao = db.dao()

    /**
     * Each client is built from prefs once, on first use, and reused for the rest of the
     * repository's life; api() and full() only read the lazy value.
     */
    private val apiInstance: JournalApi by lazy { ApiFactory(prefs).create() }
    private fun api() = apiInstance
    private val fullInstance: FullApi by lazy { ApiFactory(prefs).createFull() }
    private fun full() = fullInstance

    // Последний отклонённый запрос: код и текст.
    @Volatile
    var lastRejected: Pair<Int, String> = 0 to ""
        private set

    /**
     * Set to true when loadSchedule served lessons from the Room cache after a failed request, and
     * to false after a successful request. A schedule call that throws leaves the previous value.
     * Volatile because it may be read from a thread other than the one that wrote it.
     */
    @Volatile
    var lastScheduleFromCache = false
        private set

    // ---- наблюдение ----
    val pairs = dao.observePairs()
    /**
     * Like pairs, these are Room observation queries, so collectors get new rows after every write
     * the repository makes, including the overlays written by applyJournal.
     */
    val periods = dao.observePeriods()
    fun students(pair: String) = dao.observeStudents(pair)
    fun lessons(pair: String, period: Long) = dao.observeLessons(pair, period)
    fun marks(pair: String, lesson: Long) = dao.observeMarks(pair, lesson)
    fun pairMarks(pair: String) = dao.observeMarksForPair(pair)
    /**
     * Sum of unsent mark operations and unsent lesson operations, emitted again whenever either
     * Room count changes. For example, 3 queued marks and 1 queued lesson add give 4.
     * pendingOperationCount computes the same total once, without observing.
     */
    val pendingCount = combine(dao.observePendingCount(), dao.observePendingLessonCount()) { marks, lessons -> marks + lessons }
    fun pendingForLesson(lesson: Long) = dao.observePendingForLesson(lesson)

    /**
     * Marks per (lesson id, student id) cell, taken from the journal reply's work_marks. They are
     * held only in memory, not in Room, and clearLocalData does not touch them. applyJournal
     * replaces the entries for lessons the server returned and keeps the others.
     */
    private val _workMarks = MutableStateFlow<Map<Pair<Long, Long>, List<WorkMarkDto>>>(emptyMap())
    val workMarks: StateFlow<Map<Pair<Long, Long>, List<WorkMarkDto>>> = _workMarks

    /**
     * Separate lazily built clients for two further endpoint groups. transferWork, archiveWork and
     * appVersion use worksInstance, and every school(...) call uses schoolInstance.
     */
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
        // If a session exists, it is stored as a saved account before the token is wiped. The
        // catch block below can then bring it back with activateSavedAccount when the new login
        // fails.
        if (prefs.token.isNotBlank()) prefs.saveCurrentAccount()
        try {
            prefs.token = ""   // вход без старого токена
            val r = api().login(LoginRequest(login, password))
            val body = r.body()
            // 404 — на сервере нет Android API.
            if (r.code() == 404)
                throw IllegalStateException("На сервере не найден Android API. Обновите серверную часть.")
            // Any of these means there is no usable session: a non-2xx code, no parsed body,
            // ok=false or a blank token. The server's own error text is preferred, and httpError
            // over the raw error body is only the fallback.
            if (!r.isSuccessful || body == null || !body.ok || body.token.isNullOrBlank()) {
                throw IllegalStateException(body?.error ?: httpError("Вход", r.code(), r.errorBody()?.string()))
            }
            val incomingUser = body.user
                ?: throw IllegalStateException("Сервер не вернул пользователя")
            if (previousUserId != 0L && previousUserId != incomingUser.id) {
                // Вошёл другой пользователь — локальные данные прежнего
                // в новую сессию не переносим.
                clearLocalData()
                // Resets offlineCacheAt to zero after the previous user's tables were emptied, as
                // switchAccount also does after its clearLocalData.
                prefs.offlineCacheAt = 0L
            }
            // These writes happen only after every check above passed. If a later step throws,
            // such as applyPairs or a database write, the catch block still runs with these fields
            // already written.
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
                // иначе запрашиваем отдельно. The previous user's data may already be cleared
                // above, so a failed request does not fail the login (a rollback would return to
                // an emptied account); as after switchAccount, the pairs come with the next refresh.
                if (body.pairs != null && body.periods != null) {
                    // applyPairs is not wrapped in runCatching. A database error here fails the
                    // whole login and triggers the restore in the catch block, unlike a failure on
                    // the refreshPairs path.
                    applyPairs(body.pairs, body.periods, body.school)
                } else {
                    runCatching { refreshPairs() }
                }
                // Registered only for teacher and admin. Because schedulePeriodicSync uses
                // ExistingPeriodicWorkPolicy.UPDATE, a repeated login keeps a single periodic job
                // instead of adding another.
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
                prefs.token = ""   // старый сейв не найден — совсем чистим.
            }
            // A cancelled caller is cancelled, not failed; the session above is restored first.
            if (e is CancellationException) throw e
            return Result.failure(e)
        }
    }

    // Счётчик ожидающих несинхронизированных операций.
    suspend fun pendingOperationCount(): Int =
        dao.pending().size + dao.pendingLessonOps().size

    /**
     * Runs inside runCatching, so every error, including those raised with error(...), comes back
     * as Result.failure; switching to the already active user returns success and does nothing.
     * The order matters: pending edits block the switch because clearLocalData below would drop
     * them, and loadProfile checks that the saved session still works before the old account's
     * data is deleted.
     */
    suspend fun switchAccount(userId: Long): Result<Unit> = runCatching {
        if (userId == prefs.userId) return@runCatching
        if (pendingOperationCount() > 0) {
            error("Есть несинхронизированные изменения. Сначала синхронизируйте текущий аккаунт.")
        }
        // Shared and temporary cache files are removed first, so even a switch that fails
        // afterwards has already deleted them.
        clearSharedFiles()
        val previousUserId = prefs.userId
        // Saving first keeps the current account in the saved list, so
        // activateSavedAccount(previousUserId) in the catch block has an entry to return to.
        prefs.saveCurrentAccount()
        if (!prefs.activateSavedAccount(userId)) error("Сохранённый аккаунт не найден")
        try {
            // loadProfile sends the token that activateSavedAccount has just put in prefs. On a
            // 401 it also calls prefs.clearAuth before the catch switches back.
            loadProfile()
        } catch (e: Exception) {
            // The new account cannot be confirmed, so the previous one becomes active again
            if (previousUserId > 0) prefs.activateSavedAccount(previousUserId)
            error("Для переключения аккаунта нужен доступ к серверу или действующая сессия. ${e.message.orEmpty()}")
        }
        // From here on the switch is committed. Background jobs stop, and the old account's
        // journal data is removed before the new account's pairs are fetched.
        cancelSyncWorkers()
        clearLocalData()
        prefs.offlineCacheAt = 0L
        if (prefs.userRole in listOf("teacher", "admin")) {
            // A failed fetch does not fail the switch. The tables stay empty until a later
            // refreshPairs or preloadOfflineCache succeeds.
            runCatching { refreshPairs() }
            schedulePeriodicSync()
        }
        // Saved again after the refresh, so the stored entry for the now active account is written
        // from the current prefs.
        prefs.saveCurrentAccount()
    }

    /**
     * Only non-active accounts can be removed here; logout removes the active one.
     */
    suspend fun removeSavedAccount(userId: Long) {
        if (userId == prefs.userId) error("Нельзя удалить активный аккаунт. Сначала переключитесь на другой.")
        prefs.removeSavedAccount(userId)
    }

    /**
     * The server logout is tried with the current token first. Then sync jobs and local tables are
     * cleared, the saved entry for this user is removed, and all auth fields are wiped last.
     * userId is read before any of this so removeSavedAccount still gets it.
     */
    suspend fun logout() {
        val userIdBeforeLogout = prefs.userId
        // Local logout goes on even when the server cannot be reached
        try {
            api().logout(TokenRequest(prefs.token))
        } catch (e: Exception) {
        }
        cancelSyncWorkers()
        clearLocalData()
        if (userIdBeforeLogout > 0) prefs.removeSavedAccount(userIdBeforeLogout)
        prefs.clearAllAuth()
    }

    /**
     * A failure leaves the stored pairs and periods untouched, because only a fully successful
     * reply reaches applyPairs. A 404 gets its own message about the missing Android API.
     */
    suspend fun refreshPairs() {
        val response = api().pairs(TokenRequest(prefs.token))
        val body = response.body()
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (response.code() == 404) error("На сервере не найден Android API. Обновите серверную часть.")
        // body?.ok != true also covers a missing body. Past this line the compiler knows body is
        // not null, which lets applyPairs read its fields.
        if (!response.isSuccessful || body?.ok != true) error(body?.error ?: httpError("Загрузка классов", response.code(), response.errorBody()?.string()))
        applyPairs(body.pairs, body.periods, body.school)
    }

    /**
     * Pairs are upserted but never deleted here, so a pair the server stops listing stays in Room;
     * periods are mirrored, with every id missing from the reply deleted before the upsert. Both
     * writes share one transaction, so observers never see the old periods removed without the new
     * ones in place. The selection fix-ups run after the commit.
     */
    private suspend fun applyPairs(pairs: List<PairDto>, periods: List<PeriodDto>, school: String?) {
        db.withTransaction {
            dao.upsertPairs(pairs.map { PairEntity(it.pair, it.class_id, it.class_name, it.subject_id, it.subject_name) })
            val keepPeriods = periods.map { it.id }
            dao.deletePeriodsExcept(keepPeriods)
            dao.upsertPeriods(periods.map { PeriodEntity(it.id, it.name, it.start, it.finish) })
        }
        prefs.school = school.orEmpty()
        // The selected pair is replaced only when it is blank or missing from the reply. With an
        // empty pair list it becomes an empty string.
        if (prefs.selectedPair.isBlank() || pairs.none { it.pair == prefs.selectedPair }) {
            prefs.selectedPair = pairs.firstOrNull()?.pair.orEmpty()
        }
        // Dates are ISO strings of the same form, so plain string comparison orders them. If
        // today's string lies between a period's start and finish, that period is chosen. If today
        // is in no period, the first listed one is chosen, and with no periods the value becomes
        // 0.
        if (prefs.selectedPeriod == 0L || periods.none { it.id == prefs.selectedPeriod }) {
            val today = LocalDate.now().toString()
            val current = periods.firstOrNull { today >= it.start && today <= it.finish }
            prefs.selectedPeriod = current?.id ?: periods.firstOrNull()?.id ?: 0L
        }
    }

    /**
     * Builds the text shown for a failed request. Example: action "Журнал", code 500 and raw body
     * {"error":"  no   access "} give "Журнал: HTTP 500 · no access". A body that is not JSON
     * makes JSONObject throw, so the raw text itself is used. JSON without an error field gives ""
     * from optString, which also falls back to the raw text. A null or blank raw body gives
     * "Журнал: сервер вернул HTTP 500".
     */
    private fun httpError(action: String, code: Int, raw: String? = null): String {
        val text = raw.orEmpty()
        val serverMessage = runCatching { JSONObject(text).optString("error").trim() }.getOrDefault("")
        // Fall back to the raw body, collapsed to one line and shortened
        val tail = serverMessage.ifBlank { text }.replace(Regex("\\s+"), " ").trim().take(220)
        return if (tail.isBlank()) "$action: сервер вернул HTTP $code" else "$action: HTTP $code · $tail"
    }

    suspend fun refreshJournal(pair: String, period: Long) {
        // A blank pair or period 0 means nothing is selected, and the method returns without a
        // request. A reply that is ok but carries no journal object counts as a failure.
        if (pair.isBlank() || period == 0L) return
        val r = api().journal(JournalPullRequest(prefs.token, pair, period))
        val b = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!r.isSuccessful || b == null || !b.ok || b.journal == null) {
            error(b?.error ?: httpError("Журнал", r.code(), r.errorBody()?.string()))
        }
        // Writes in one transaction and may change prefs.selectedLesson when this pair is the
        // selected one.
        applyJournal(b.journal)
    }

    suspend fun queueMark(pair: String, period: Long, lessonId: Long, studentId: Long, value: String) {
        // The visible mark, the removal of older unsent ops for the same cell and the new op
        // commit together. The newest value replaces any unsent one for that lesson and student,
        // so sync sends only the latest value. Each op gets a fresh UUID, which sync uses to match
        // the server's per-op results.
        db.withTransaction {
            dao.upsertMark(MarkEntity(pair, lessonId, studentId, value))
            dao.deletePendingForCell(lessonId, studentId)
            dao.insertPending(PendingMarkOp(UUID.randomUUID().toString(), pair, period, lessonId, studentId, value))
        }
        // enqueueSync uses unique work with APPEND_OR_REPLACE, so repeated edits chain sync runs
        // under one name instead of running them side by side.
        enqueueSync()
    }

    // Pushes pending marks and lesson operations to the server, applies the server's answer,
    // clears what was accepted or rejected, and records the last rejection.
    suspend fun sync(pair: String = prefs.selectedPair, period: Long = prefs.selectedPeriod): Result<Int> = runCatching {
        // Returns success with 0 when there is no token or no selection, without contacting the
        // server. Every queued op from dao.pending() is sent whatever its pair, while pull asks
        // for only the given pair and period to come back.
        if (prefs.token.isBlank() || pair.isBlank() || period == 0L) return@runCatching 0
        // Both queues are read before the request. Anything queued while the request is in flight
        // is missing from ops and lessonOps, and it stays pending for the next run because cleanup
        // deletes only op ids the server reported.
        val ops = dao.pending()
        val lessonOps = dao.pendingLessonOps()
        val response = api().sync(
            SyncRequest(
                token = prefs.token,
                ops = ops.map { SyncOpDto(it.opId, it.lessonId, it.studentId, it.value) },
                lesson_ops = lessonOps.map {
                    LessonSyncOpDto(
                        it.opId, it.kind, it.pairKey, it.periodId,
                        it.lessonId, it.date, it.topic, it.homework
                    )
                },
                pull = PullDto(pair, period)
            )
        )
        val body = response.body()
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!response.isSuccessful || body == null || !body.ok) {
            error(body?.error ?: httpError("Синхронизация", response.code(), response.errorBody()?.string()))
        }

        // 1) Уточняем уроки: локальный отрицательный id заменяем на выданный сервером реальный.
        val lessonOkIds = mutableListOf<String>()
        // Lesson results are handled before mark results, so a new lesson's temporary negative id
        // is remapped first and its pending marks carry the real id from then on. Example:
        // local_lesson_id -1000005 accepted as lesson 845 moves the lesson row, its marks and its
        // pending ops to 845.
        for (lr in body.lesson_results) {
            if (!lr.ok) continue
            lessonOkIds.add(lr.op_id)
            if (lr.kind == "add" && lr.local_lesson_id < 0 && lr.lesson_id > 0) {
                remapLocalLesson(lr.local_lesson_id, lr.lesson_id)
            }
        }
        if (lessonOkIds.isNotEmpty()) dao.deletePendingLessonOps(lessonOkIds)

        // 2) Отклонённые сервером операции с уроками и с оценками.
        val rejectedLessonResults = body.lesson_results.filter { !it.ok }
        val rejected = body.results.filter { !it.ok }
        // Если сервер отклонил добавление нового урока, удаляем локальный
        // офлайн-урок вместе с его оценками.
        if (rejectedLessonResults.isNotEmpty()) {
            val badIds = rejectedLessonResults.map { it.op_id }
            // Only rejected adds of lessons that exist only on the phone (negative id) lose their
            // local row and marks. A rejected update or delete just has its op removed, and the
            // local state stays as edited until applyJournal rewrites that period from the server.
            val badAdds = lessonOps.filter { it.opId in badIds && it.kind == "add" && it.lessonId < 0 }
            for (la in badAdds) {
                dao.deletePendingMarksForLesson(la.lessonId)
                dao.deleteMarksForLesson(la.pairKey, la.lessonId)
                dao.deleteLesson(la.pairKey, la.lessonId)
            }
            dao.deletePendingLessonOps(badIds)
        }

        // 3) Чистим принятые/отклонённые операции с оценками.
        val okIds = body.results.filter { it.ok }.map { it.op_id }
        // Accepted and rejected mark ops are both deleted, so a rejected value is not sent again.
        // Its local mark stays until a later applyJournal clears marks for that lesson and writes
        // the server's value.
        if (okIds.isNotEmpty()) dao.deletePending(okIds)
        if (rejected.isNotEmpty()) dao.deletePending(rejected.map { it.op_id })

        // 4) Запоминаем, сколько и почему операции отклонил сервер.
        val firstErr = (rejected.firstOrNull()?.error)
            ?: rejectedLessonResults.firstOrNull()?.error
        // Counts rejections of both kinds. The message is the first rejected mark's error if it
        // has one, else the first rejected lesson op's error, else empty. Example: 2 rejected
        // marks with errors "closed" and "late" plus 1 rejected lesson op give (3, "closed").
        lastRejected = (rejected.size + rejectedLessonResults.size) to (firstErr.orEmpty())

        // Applied last, after the queues were trimmed, so its overlay of pending ops only restores
        // edits the server has not yet answered.
        body.journal?.let { applyJournal(it) }
        // The server's applied count is the Result value. lastRejected is updated even when
        // nothing was rejected, so it then reads (0, "").
        body.applied
    }

    /**
     * Moves everything tied to a temporary negative lesson id onto the server id. If the lesson
     * row is gone, only the pending mark and lesson ops are remapped. Otherwise the row and its
     * marks are copied under the new id first and the old ones are deleted last, so no marks are
     * left without a lesson row along the way.
     */
    suspend fun remapLocalLesson(oldLessonId: Long, newLessonId: Long) {
        // Only a local (negative) id that the server replaced with a real one is remapped.
        if (oldLessonId >= 0 || newLessonId <= 0 || oldLessonId == newLessonId) return
        // Keeps prefs.selectedLesson on the same lesson after its id changes.
        if (prefs.selectedLesson == oldLessonId) prefs.selectedLesson = newLessonId
        val old = dao.lessonByAnyId(oldLessonId) ?: run {
            dao.remapPendingMarkLesson(oldLessonId, newLessonId)
            dao.remapPendingLessonLesson(oldLessonId, newLessonId)
            return
        }
        val oldMarks = dao.marksForLesson(old.pairKey, oldLessonId)
        dao.upsertLessons(listOf(old.copy(id = newLessonId)))
        if (oldMarks.isNotEmpty()) {
            dao.upsertMarks(oldMarks.map { it.copy(lessonId = newLessonId) })
        }
        dao.remapPendingMarkLesson(oldLessonId, newLessonId)
        dao.remapPendingLessonLesson(oldLessonId, newLessonId)
        dao.deleteMarksForLesson(old.pairKey, oldLessonId)
        dao.deleteLesson(old.pairKey, oldLessonId)
    }

    private suspend fun applyJournal(j: JournalDto) {
        // A journal without a period is ignored entirely, including its students and marks.
        val period = j.period ?: return
        val periodId = period.id
        db.withTransaction {
            applyJournal(j, periodId)
        }
        // Pick today's lesson, else the latest past one, else the earliest one.
        if (j.pair == prefs.selectedPair && (prefs.selectedLesson == 0L || j.lessons.none { it.id == prefs.selectedLesson })) {
            val today = LocalDate.now().toString()
            // Runs only for the selected pair when the selected lesson is unset or not among the
            // returned lessons. Example: lessons at d1 < d2 < today < d3, none today, give the d2
            // lesson; if every lesson is after today, the earliest one wins; an empty list gives
            // 0.
            prefs.selectedLesson = j.lessons.firstOrNull { it.date == today }?.id
                ?: j.lessons.filter { it.date <= today }.maxByOrNull { it.date }?.id
                ?: j.lessons.minByOrNull { it.date }?.id
                ?: 0L
        }
    }

    /**
     * Network first, cache second. A successful reply returns at once and clears
     * lastScheduleFromCache. Any failure, including the error(...) calls for 401 and bad replies,
     * is caught and kept as a value instead of being thrown, so the cache can be tried. It is
     * thrown later when there is no token or the cache has no rows for the range.
     */
    suspend fun loadSchedule(start: String, days: Int = 7): List<ScheduleLessonDto> {
        val end = try {
            // end is inclusive: start plus days - 1 days, so days = 7 from the 2nd of a month
            // gives the 8th, and days of 0 or 1 give start itself. If start cannot be parsed, end
            // falls back to start.
            LocalDate.parse(start).plusDays((days - 1).coerceAtLeast(0).toLong()).toString()
        } catch (_: Throwable) {
            start
        }
        val networkError = try {
            val r = api().schedule(ScheduleRequest(prefs.token, start, days))
            val b = r.body()
            when {
                r.code() == 401 -> { prefs.clearAuth(); error("Нужно войти заново") }
                !r.isSuccessful || b == null || !b.ok -> error(b?.error ?: httpError("Расписание", r.code(), r.errorBody()?.string()))
                else -> {
                    lastScheduleFromCache = false
                    return b.lessons
                }
            }
        } catch (e: Exception) {
            e
        }
        // Without a token no cached schedule is shown, and the original failure is thrown instead.
        if (prefs.token.isBlank()) throw networkError
        // cachedSchedule gets the same inclusive start..end range. Null class or subject ids
        // become 0 in the DTO.
        val cached = dao.cachedSchedule(start, end).map {
            ScheduleLessonDto(it.id, it.date, it.pair, it.class_id ?: 0L, it.class_name, it.subject_id ?: 0L, it.subject_name, it.topic, it.homework)
        }
        // An empty cache counts as no data, so an empty range while offline ends in the network
        // error and not in an empty list.
        if (cached.isNotEmpty()) {
            lastScheduleFromCache = true
            return cached
        }
        throw networkError
    }

    suspend fun saveLesson(lessonId: Long, topic: String, homework: String) {
        // Only lessons already in Room can be edited offline. The op records the lesson's pair,
        // period and date, so sync can send them without another lookup. The update and the queued
        // op are written in one transaction by the overload at the end of the class.
        val lesson = dao.lessonByAnyId(lessonId) ?: error("Урок не найден в памяти телефона")
        val opId = UUID.randomUUID().toString()
        val op = PendingLessonOp(opId, "update", lesson.pairKey, lesson.periodId, lessonId, lesson.date, topic, homework)
        db.withTransaction {
            saveLesson(lessonId, topic, homework, op)
        }
        enqueueSync()
    }

    suspend fun addLesson(pair: String, date: String, topic: String, homework: String): LessonAddDto {
        // Needs both the pair and a period covering the date in Room, so it fails until
        // refreshPairs has stored them. The date is matched as a string inside start..finish,
        // which orders correctly for ISO dates of the same form.
        val pairInfo = dao.allPairs().firstOrNull { it.key == pair }
            ?: error("Класс и предмет ещё не загружены на телефон")
        val period = dao.allPeriods().firstOrNull { date in it.start..it.finish }
            ?: error("Для этой даты не найден учебный период")

        // Temporary ids are always negative, and that sign is how sync, remapLocalLesson and
        // deleteLesson recognise lessons that exist only on the phone. The value is -(ms * 1000 +
        // r), where r is the low 10 bits of a random UUID half (0..1023). For example, ms = 1000
        // and r = 5 give -1000005.
        val tempId = -((System.currentTimeMillis() * 1000L) + (UUID.randomUUID().leastSignificantBits and 0x3FF))
        val pending = PendingLessonOp(
            opId = UUID.randomUUID().toString(),
            kind = "add",
            pairKey = pair,
            periodId = period.id,
            lessonId = tempId,
            date = date,
            topic = topic,
            homework = homework
        )
        // The lesson row and its add op commit together, so after this call neither exists without
        // the other.
        db.withTransaction {
            insertLessonWithOp(pair, tempId, period, date, topic, homework, pending)
        }
        enqueueSync()

        // The returned DTO keeps the temporary id. remapLocalLesson later replaces it in Room and
        // in prefs.selectedLesson, but not in this object.
        return LessonAddDto(
            id = tempId,
            date = date,
            pair = pair,
            class_name = pairInfo.className,
            subject_name = pairInfo.subjectName,
            topic = topic,
            homework = homework
        )
    }

    /**
     * There are three cases. A local negative-id lesson is deleted only on the phone. A local
     * positive-id lesson is deleted on the phone and also gets a queued delete. A lesson missing
     * from Room can still be deleted on the server when a positive id and a pairKey are given;
     * without them it is an error.
     */
    suspend fun deleteLesson(lessonId: Long, pairKey: String = "", date: String = "") {
        val localLesson = dao.lessonByAnyId(lessonId)
        if (localLesson == null && (lessonId <= 0 || pairKey.isBlank())) {
            error("Урок не найден — обновите журнал")
        }

        // Pending marks and ops for this id are dropped in the same transaction as the row, so
        // none refer to a deleted lesson. A lesson only on the phone ends here; one the server
        // has also gets the delete queued below.
        if (localLesson != null) {
            db.withTransaction {
                dao.deletePendingMarksForLesson(lessonId)
                dao.deletePendingLessonOpsForLesson(lessonId)
                dao.deleteLesson(localLesson.pairKey, lessonId)
            }
            // Queued even for a lesson that exists only on the phone. Its add op was removed
            // above, so sync has nothing of that lesson left to send.
            enqueueSync()
            if (lessonId < 0) return
        }

        // Clears ops for the id again. On the local path they were already removed; on the
        // server-only path they are removed here, so no update or mark is sent for a lesson that
        // is about to be deleted.
        dao.deletePendingMarksForLesson(lessonId)
        dao.deletePendingLessonOpsForLesson(lessonId)
        // periodId is 0 and the text fields are empty because a delete needs only the id.
        // applyJournal finds this op by pair and removes the lesson again if the server still
        // returns it before the delete is synced.
        dao.insertPendingLesson(
            PendingLessonOp(
                opId = UUID.randomUUID().toString(),
                kind = "delete",
                pairKey = pairKey,
                periodId = 0L,
                lessonId = lessonId,
                date = date,
                topic = "",
                homework = ""
            )
        )
        enqueueSync()
    }

    @Throws(IOException::class)
    suspend fun loadHistory(pair: String): List<HistoryRowDto> {
        val response = api().history(
            HistoryRequest(prefs.token, pair)
        )
        val body = response.body()
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (response.isSuccessful && body?.ok == true) return body.rows
        error(body?.error ?: httpError("История", response.code(), response.errorBody()?.string()))
    }

    @Throws(IOException::class)
    suspend fun loadMaterials(): List<MaterialDto> {
        val response = api().materials(
            MaterialsRequest(prefs.token)
        )
        val body = response.body()
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (response.isSuccessful && body?.ok == true) return body.materials
        error(body?.error ?: httpError("Материалы", response.code(), response.errorBody()?.string()))
    }

    @Throws(IOException::class)
    suspend fun saveMaterial(title: String, body: String, lessonId: Long) {
        val response = api().saveMaterial(
            MaterialSaveRequest(prefs.token, title, body, lessonId)
        )
        val data = response.body()
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (response.isSuccessful && data?.ok == true) return
        error(data?.error ?: httpError("Материал", response.code(), response.errorBody()?.string()))
    }

    suspend fun deleteMaterial(materialId: Long) {
        val r = api().deleteMaterial(MaterialDeleteRequest(prefs.token, materialId))
        val b = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!r.isSuccessful || b == null || !b.ok) {
            error(b?.error ?: httpError("Удаление материала", r.code(), r.errorBody()?.string()))
        }
    }

    /**
     * 0 for classId and periodId is sent as a value. The whole response object is returned for the
     * caller to read.
     */
    suspend fun loadMyClass(classId: Long = 0L, periodId: Long = 0L): MyClassResponse {
        val r = api().myClass(MyClassRequest(prefs.token, classId, periodId))
        val b = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!r.isSuccessful || b == null || !b.ok) error(b?.error ?: httpError("Классное руководство", r.code(), r.errorBody()?.string()))
        return b
    }

    /**
     * switchAccount uses this to check that the activated saved token still works, so its 401
     * branch clears the session there as well.
     */
    suspend fun loadProfile(): ProfileDto {
        val r = api().profile(TokenRequest(prefs.token))
        val b = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!r.isSuccessful || b == null || !b.ok || b.profile == null) {
            error(b?.error ?: httpError("Профиль", r.code(), r.errorBody()?.string()))
        }
        return b.profile
    }

    /**
     * Has no separate 401 branch: any failure throws with the server's text. On success it runs
     * prefs.clearAuth, the same step every 401 branch takes before asking the user to sign in
     * again.
     */
    suspend fun changePassword(old: String, newPassword: String) {
        val r = api().password(PasswordRequest(prefs.token, old, newPassword))
        val b = r.body()
        if (!r.isSuccessful || b == null || !b.ok) {
            error(b?.error ?: httpError("Пароль", r.code(), r.errorBody()?.string()))
        }
        prefs.clearAuth()
    }

    suspend fun loadTasks(pair: String): List<TaskDto> {
        val r = api().tasks(TasksRequest(prefs.token, pair))
        val b = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!r.isSuccessful || b == null || !b.ok) error(b?.error ?: httpError("Сборник заданий", r.code(), r.errorBody()?.string()))
        return b.tasks
    }

    suspend fun loadTaskDetail(taskId: Long): TaskDetailDto {
        val r = api().taskGet(TaskGetRequest(prefs.token, taskId))
        val b = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!r.isSuccessful || b == null || !b.ok || b.task == null) error(b?.error ?: httpError("Редактор задания", r.code(), r.errorBody()?.string()))
        return b.task
    }

    /**
     * A task_id of 0 counts as failure even when ok is true.
     */
    suspend fun createTask(pair: String, title: String, topic: String, grade: String): Long {
        val r = api().taskCreate(TaskCreateRequest(prefs.token, pair, title, topic, grade))
        val b = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!r.isSuccessful || b == null || !b.ok || b.task_id == 0L) error(b?.error ?: httpError("Создание задания", r.code(), r.errorBody()?.string()))
        return b.task_id
    }

    /**
     * saveTask, deleteTask and the three question methods below have no 401 branch. An expired
     * session is reported only through the server's error text, and the stored session is kept.
     */
    suspend fun saveTask(taskId: Long, title: String, topic: String, grade: String) {
        val r = api().taskSave(TaskSaveRequest(prefs.token, taskId, title, topic, grade))
        val b = r.body()
        if (!r.isSuccessful || b == null || !b.ok) error(b?.error ?: httpError("Сохранение задания", r.code(), r.errorBody()?.string()))
    }

    suspend fun deleteTask(taskId: Long) {
        val r = api().taskDelete(TaskDeleteRequest(prefs.token, taskId))
        val b = r.body()
        if (!r.isSuccessful || b == null || !b.ok) {
            throw IllegalStateException(b?.error ?: httpError("Удаление задания", r.code(), r.errorBody()?.string()))
        }
    }

    suspend fun addQuestion(taskId: Long, kind: String) {
        val r = api().questionAdd(QuestionAddRequest(prefs.token, taskId, kind))
        val b = r.body()
        if (!r.isSuccessful || b == null || !b.ok) {
            throw IllegalStateException(b?.error ?: httpError("Добавление вопроса", r.code(), r.errorBody()?.string()))
        }
    }

    suspend fun saveQuestion(questionId: Long, text: String, body: String, points: Int) {
        val r = api().questionSave(
            QuestionSaveRequest(prefs.token, questionId, text, body, points),
        )
        val b = r.body()
        if (!r.isSuccessful || b == null || !b.ok) {
            throw IllegalStateException(b?.error ?: httpError("Сохранение вопроса", r.code(), r.errorBody()?.string()))
        }
    }

    suspend fun deleteQuestion(questionId: Long) {
        val r = api().questionDelete(QuestionDeleteRequest(prefs.token, questionId))
        val b = r.body()
        if (!r.isSuccessful || b == null || !b.ok) {
            throw IllegalStateException(b?.error ?: httpError("Удаление вопроса", r.code(), r.errorBody()?.string()))
        }
    }

    /**
     * Each parameter maps to one snake_case field of the request. The full response is returned so
     * the caller can read what the server created.
     */
    suspend fun issueTask(
        pair: String,
        taskId: Long,
        opens: String,
        closes: String,
        minutes: Int,
        attempts: Int,
        shuffle: Boolean,
        showAnswers: Boolean,
        strictTime: Boolean,
        oneByOne: Boolean,
    ): TaskIssueResponse {
        val r = api().issueTask(
            TaskIssueRequest(
                token = prefs.token,
                pair = pair,
                task_id = taskId,
                opens = opens,
                closes = closes,
                minutes = minutes,
                attempts = attempts,
                shuffle = shuffle,
                show_answers = showAnswers,
                strict_time = strictTime,
                one_by_one = oneByOne,
            ),
        )
        val b = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            throw IllegalStateException("Нужно войти заново")
        }
        if (!r.isSuccessful || b == null || !b.ok) {
            throw IllegalStateException(b?.error ?: httpError("Выдача задания", r.code(), r.errorBody()?.string()))
        }
        return b
    }

    /**
     * An empty pair is sent as-is as pair.
     */
    suspend fun loadIssues(pair: String = ""): List<IssueDto> {
        val r = api().issues(IssuesRequest(token = prefs.token, pair = pair))
        val b = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            throw IllegalStateException("Нужно войти заново")
        }
        if (!r.isSuccessful || b == null || !b.ok) {
            throw IllegalStateException(b?.error ?: httpError("Выданные задания", r.code(), r.errorBody()?.string()))
        }
        return b.issues
    }

    suspend fun loadIssueResults(issueId: Long): IssueResultsResponse {
        val r = api().issueResults(IssueResultsRequest(token = prefs.token, issue_id = issueId))
        val b = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            throw IllegalStateException("Нужно войти заново")
        }
        if (!r.isSuccessful || b == null || !b.ok) {
            throw IllegalStateException(b?.error ?: httpError("Результаты", r.code(), r.errorBody()?.string()))
        }
        return b
    }

    /**
     * The submission must be present for success; ok=true without it still throws.
     */
    suspend fun loadSubmission(submissionId: Long): SubmissionDetailDto {
        val r = api().submissionView(SubmissionViewRequest(token = prefs.token, submission_id = submissionId))
        val b = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            throw IllegalStateException("Нужно войти заново")
        }
        val item = b?.submission
        if (!r.isSuccessful || b == null || !b.ok || item == null) {
            throw IllegalStateException(b?.error ?: httpError("Работа ученика", r.code(), r.errorBody()?.string()))
        }
        return item
    }

    /**
     * Also the fallback path of transferWork when the works endpoint returns 404 through checked.
     */
    suspend fun transferIssueMarks(issueId: Long, lessonId: Long): IssueTransferResponse {
        val response = api().issueToJournal(
            IssueTransferRequest(
                token = prefs.token,
                issue_id = issueId,
                lesson_id = lessonId
            )
        )
        val body = response.body()
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!response.isSuccessful || body == null || !body.ok) {
            error(body?.error ?: httpError("Перенос оценок", response.code(), response.errorBody()?.string()))
        }
        return body
    }

    suspend fun loadNews(): List<NewsDto> {
        val response = api().news(TokenRequest(prefs.token))
        val body = response.body()
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!response.isSuccessful || body == null || !body.ok) {
            error(body?.error ?: httpError("Новости", response.code(), response.errorBody()?.string()))
        }
        return body.news
    }

    suspend fun setIssueRevoked(issueId: Long, revoked: Boolean): IssueActionResponse {
        val response = api().issueRevoke(IssueRevokeRequest(prefs.token, issueId, revoked))
        val body = response.body()
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!response.isSuccessful || body == null || !body.ok) {
            error(body?.error ?: httpError("Отзыв задания", response.code(), response.errorBody()?.string()))
        }
        return body
    }

    suspend fun deleteIssue(issueId: Long): IssueActionResponse {
        val response = api().issueDelete(IssueActionRequest(prefs.token, issueId))
        val body = response.body()
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        // A 404 is treated as a successful delete
        if (response.code() == 404) {
            // Built locally from ok and the requested id; any other fields take their constructor
            // defaults.
            return IssueActionResponse(ok = true, issue_id = issueId)
        }
        if (!response.isSuccessful || body == null || !body.ok) {
            error(body?.error ?: httpError("Удаление задания", response.code(), response.errorBody()?.string()))
        }
        return body
    }

    suspend fun loadReport(pair: String, period: Long): ReportResponse {
        val response = api().report(ReportRequest(prefs.token, pair, period))
        val body = response.body()
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!response.isSuccessful || body == null || !body.ok) {
            error(body?.error ?: httpError("Ведомость", response.code(), response.errorBody()?.string()))
        }
        return body
    }

    suspend fun saveFinalMark(studentId: Long, subjectId: Long, periodId: Long, value: String) {
        val response = api().finalMark(FinalMarkRequest(prefs.token, studentId, subjectId, periodId, value))
        val body = response.body()
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!response.isSuccessful || body == null || !body.ok) {
            error(body?.error ?: httpError("Итоговая оценка", response.code(), response.errorBody()?.string()))
        }
    }

    suspend fun reportWorkPresence(submission: String, away: Boolean) {
        // A blank submission id sends nothing.
        if (submission.isBlank()) return
        // Best effort: any failure is ignored
        runCatching {
            if (away) {
                api().workLeave(WorkPresenceRequest(prefs.token, submission))
            } else {
                api().workFocus(WorkPresenceRequest(prefs.token, submission))
            }
        }
    }

    /**
     * Shared reply check for the newer endpoints. A 401 clears the session and throws. A 2xx reply
     * with a body passes only if ok(b) holds, otherwise it throws err(b) or an httpError without
     * body text. Any other reply has its error body read, and its JSON error field is used when
     * present. A 404 with no message, or with "Не найдено", becomes ServerTooOldException, which
     * transferWork catches to fall back to an older endpoint.
     */
    private fun <T> checked(
        action: String,
        r: Response<T>,
        ok: (T) -> Boolean,
        err: (T) -> String?
    ): T {
        val b = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            throw IllegalStateException("Нужно войти заново")
        }
        if (r.isSuccessful && b != null) {
            if (!ok(b)) throw IllegalStateException(err(b) ?: httpError(action, r.code(), null))
            return b
        }
        // An OkHttp error body can be read only once, so the text is kept in raw and used both for
        // the JSON lookup and for httpError.
        val raw = r.errorBody()?.string().orEmpty()
        // Сначала читаем сообщение сервера из поля "error". На 404 без понятного сообщения
        // возвращаем подсказку об обновлении сервера.
        val serverMessage = try {
            // Any parse problem yields null: text that is not JSON, a value that is not an object,
            // or an error field that is not a string. The code then falls through to httpError.
            JsonParser.parseString(raw).asJsonObject.get("error")?.asString
        } catch (_: Throwable) { null }
        if (r.code() == 404 && (serverMessage.isNullOrBlank() || serverMessage == "Не найдено")) {
            throw ServerTooOldException(action + ": эта функция появится после обновления сервера до сборки 15.2 (папка «Обновление сервера» → ОБНОВИТЬ_СЕРВЕР.bat)")
        }
        if (!serverMessage.isNullOrBlank()) throw IllegalStateException(serverMessage)
        throw IllegalStateException(httpError(action, r.code(), raw))
    }

    /**
     * The lambdas decide success for each endpoint. Here ok alone is enough, and only the
     * availability flag is returned.
     */
    suspend fun aiAvailable(): Boolean = checked("ИИ-помощник", api().aiStatus(TokenRequest(prefs.token)), { it.ok }, { it.error }).available

    /**
     * job_id must be positive for success, so a reply with ok=true and id 0 still throws.
     */
    suspend fun startAiTask(pair: String, topic: String, grade: String, level: String, kinds: List<String>, count: Int): Long =
        checked("Генерация задания", api().aiTaskStart(AiTaskStartRequest(prefs.token, pair, topic, grade, level, kinds, count)), { it.ok && it.job_id > 0L }, { it.error }).job_id

    suspend fun startAiHomework(lessonId: Long, wish: String, mode: String): Long =
        checked("ДЗ нейросетью", api().aiHomeworkStart(AiHomeworkStartRequest(prefs.token, lessonId, wish, mode)), { it.ok && it.job_id > 0L }, { it.error }).job_id

    /**
     * The !! cannot fail because the ok lambda has already required job != null. loadTaskFull,
     * checkView, lessonCard and ktpPlan use the same pattern.
     */
    suspend fun aiJob(jobId: Long): AiJobDto =
        checked("Ответ нейросети", api().aiJob(AiJobRequest(prefs.token, jobId)), { it.ok && it.job != null }, { it.error }).job!!

    suspend fun applyIndividualHomework(lessonId: Long, items: List<IndividualHwItem>): Int =
        checked("Индивидуальные ДЗ", api().homeworkIndividual(IndividualHwRequest(prefs.token, lessonId, items)), { it.ok }, { it.error }).count

    suspend fun loadTaskFull(taskId: Long): TaskFullDto =
        checked("Задание", api().taskFull(TaskGetRequest(prefs.token, taskId)), { it.ok && it.task != null }, { it.error }).task!!

    /**
     * Empty variantGroup and variantLabel are sent as empty strings and are not left out.
     */
    suspend fun createTaskFull(pair: String, title: String, topic: String, grade: String, questions: List<QItemDto>, variantGroup: String = "", variantLabel: String = ""): TaskSaveFullResponse =
        checked("Сохранение задания", api().taskCreateFull(TaskCreateFullRequest(prefs.token, pair, title, topic, grade, questions, variantGroup, variantLabel)), { it.ok }, { it.error })
    suspend fun updateTaskFull(
        taskId: Long,
        title: String,
        topic: String,
        grade: String,
        questions: List<QItemDto>
    ): TaskSaveFullResponse =
        checked(
            "Сохранение задания",
            api().taskUpdateFull(TaskUpdateFullRequest(prefs.token, taskId, title, topic, grade, questions)),
            { it.ok },
            { it.error }
        )

    /** Распознавание задания из текста в режиме [mode]. */
    suspend fun parseTaskText(text: String, mode: String): TaskParseResponse =
        checked(
            "Распознавание текста",
            api().taskParse(TaskParseRequest(prefs.token, text, mode)),
            { it.ok },
            { it.error }
        )

    /** Создание копии задания; возвращает id копии. */
    suspend fun copyTask(taskId: Long): Long =
        checked(
            "Копия задания",
            api().taskCopy(TaskGetRequest(prefs.token, taskId)),
            { it.ok && it.task_id > 0 },
            { it.error }
        ).task_id

    /**
     * The reply is checked and then discarded.
     */
    suspend fun addNews(title: String, body: String, pinned: Boolean) {
        checked(
            "Новость",
            api().newsAdd(NewsAddRequest(prefs.token, title, body, pinned)),
            { it.ok },
            { it.error }
        )
    }

    suspend fun deleteNews(newsId: Long) {
        checked(
            "Удаление новости",
            api().newsDelete(NewsDeleteRequest(prefs.token, newsId)),
            { it.ok },
            { it.error }
        )
    }

    /**
     * Tries the works endpoint first and catches only ServerTooOldException; every other error
     * propagates. When twos is requested, a new message asks the user to transfer without them,
     * since transferIssueMarks has no such option. Otherwise transferIssueMarks does the transfer
     * and its message is wrapped. attendance is not passed to the fallback.
     */
    suspend fun transferWork(
        issueId: Long,
        lessonId: Long,
        twos: Boolean,
        attendance: Boolean
    ): WorkActionResponse {
        val label = "Перенос оценок"
        try {
            // buildParams adds the token and drops nulls; the booleans are sent as they are.
            val resp = worksInstance.workTransfer(
                buildParams(
                    "issue_id" to issueId,
                    "lesson_id" to lessonId,
                    "missing_twos" to twos,
                    "attendance_confirmed" to attendance
                )
            )
            return checked(label, resp, { it.ok }, { it.error })
        } catch (e: ServerTooOldException) {
            if (twos) {
                throw ServerTooOldException(
                    "Двойки несдавшим из приложения ставятся после обновления сервера до сборки 15.15. " +
                        "Перенесите без двоек или сделайте это на сайте."
                )
            }
        }

        // Сервер слишком старый для переноса работ: переносим оценки через transferIssueMarks.
        val old = transferIssueMarks(issueId, lessonId)
        return WorkActionResponse(
            ok = true,
            message = old.message
        )
    }

    suspend fun archiveWork(issueId: Long, restore: Boolean): WorkActionResponse {
        val label = if (restore) "Возврат из архива" else "Архив"
        return checked(
            label,
            worksInstance.workArchive(
                buildParams(
                    "issue_id" to issueId,
                    "restore" to restore
                )
            ),
            { it.ok },
            { it.error }
        )
    }

    /**
     * Any failure, including a network error or ok=false, yields null instead of throwing. The
     * reply skips checked, so a 401 does not clear the session here.
     */
    suspend fun appVersion(): AppVersionResponse? = runCatching {
        worksInstance.appVersion().body()?.takeIf { it.ok }
    }.getOrNull()

    /**
     * The block gets SchoolApi both as receiver and as argument, so callers can write it.day(...)
     * or just day(...). The reply then goes through checked under the given action label.
     */
    private suspend fun <T> school(action: String, ok: (T) -> Boolean, err: (T) -> String?, block: suspend SchoolApi.(SchoolApi) -> Response<T>): T = checked(action, block(schoolInstance, schoolInstance), ok, err)

    suspend fun day(date: String): DayResponse =
        school("Мой день", { it.ok }, { it.error }) { it.day(buildParams("date" to date)) }

    suspend fun lessonCard(lessonId: Long): LessonCardDto =
        school("Урок", { it.ok && it.lesson != null }, { it.error }) { it.lessonCard(buildParams("lesson_id" to lessonId)) }.lesson!!

    /** [revision] — ревизия урока; отправляется, только если больше нуля. */
    suspend fun lessonUpdate(lessonId: Long, revision: Long?, topic: String?, homework: String?, topicId: Long = 0L): LessonCardDto {
        // Fields are added only when set. Example: lessonId 12, revision 0, a topic text, homework
        // null and topicId 0 send lesson_id and topic only. With topicId 7, topic_id is sent and
        // the topic text is dropped.
        val fields = mutableListOf<Pair<String, Any>>("lesson_id" to lessonId)
        if (revision != null && revision > 0) fields += "revision" to revision
        // Тема из базы (topic_id) имеет приоритет над свободным текстом.
        if (topicId > 0) fields += "topic_id" to topicId else topic?.let { fields += "topic" to it }
        homework?.let { fields += "homework" to it }
        val card = school("Сохранение урока", { it.ok && it.lesson != null }, { it.error }) { it.lessonUpdate(buildParams(*fields.toTypedArray())) }.lesson!!
        // Сервер принял запись: удаляем отложенные операции "update" этого урока
        // и обновляем его локальную копию.
        if (dao.lessonByAnyId(lessonId) != null) {
            val ops = dao.pendingLessonOpsForLesson(lessonId)
            val updateIds = ops.filter { it.kind == "update" }.map { it.opId }
            if (updateIds.isNotEmpty()) dao.deletePendingLessonOps(updateIds)
            dao.updateLesson(lessonId, topic = card.topic, homework = card.homework)
        }
        return card
    }

    /**
     * Online-only save through the older endpoint. The server must accept it first, and only then
     * is the local copy updated with the given values. No pending op is queued, and existing ones
     * stay.
     */
    suspend fun saveLessonLegacy(lessonId: Long, topic: String, homework: String) {
        val r = api().saveLesson(LessonSaveRequest(prefs.token, lessonId, topic, homework))
        checked("Сохранение урока", r, { it.ok }, { it.error })
        val local = dao.lessonByAnyId(lessonId)
        if (local != null) dao.updateLesson(lessonId, topic, homework)
    }

    suspend fun hasLocalLesson(lessonId: Long): Boolean = dao.lessonByAnyId(lessonId) != null

    /**
     * 0 for classId and teacherId is sent as a value, because buildParams removes only nulls.
     */
    suspend fun timetable(date: String, classId: Long = 0, teacherId: Long = 0): TimetableResponse =
        school("Расписание", { it.ok }, { it.error }) {
            timetable(buildParams("date" to date, "class_id" to classId, "teacher_id" to teacherId))
        }

    suspend fun ktpList(): KtpListResponse = school("КТП", { it.ok }, { it.error }) {
        ktp(buildParams())
    }

    suspend fun ktpPlan(planId: Long): KtpPlanDto =
        school("КТП", { it.ok && it.plan != null }, { it.error }) {
            ktpPlan(buildParams("plan_id" to planId))
        }.plan!!

    /**
     * copyId 0 is sent as a value, and plan_id must be positive for success.
     */
    suspend fun ktpCreate(classId: Long, subjectId: Long, copyId: Long = 0): Long =
        school("Новый КТП", { it.ok && it.plan_id > 0 }, { it.error }) {
            ktpCreate(buildParams("class_id" to classId, "subject_id" to subjectId, "copy_id" to copyId))
        }.plan_id

    /**
     * title may be null, and buildParams then leaves the title key out of the request.
     */
    suspend fun ktpTopic(
        planId: Long,
        revision: Long,
        action: String,
        topicId: Long,
        number: Int,
        title: String?,
        hours: Int,
    ) {
        school(
            action = "Тема КТП",
            ok = { it.ok },
            err = { it.error },
        ) {
            ktpTopic(
                buildParams(
                    "plan_id" to planId,
                    "revision" to revision,
                    "action" to action,
                    "topic_id" to topicId,
                    "number" to number,
                    "title" to title,
                    "hours" to hours,
                )
            )
        }
    }

    @Throws(IOException::class)
    suspend fun ktpImport(
        planId: Long,
        revision: Long,
        uri: Uri,
    ): KtpImportResponse {
        // Copies the picked document to a temporary cache file, so it can be sent as a multipart
        // part of known length. The name comes from the provider's DISPLAY_NAME, falling back to
        // "ktp". When it has no dot, an extension from the MIME type is added; for example "ktp"
        // with application/pdf becomes "ktp.pdf".
        val resolver = context.contentResolver
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        var displayName = "ktp"
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                displayName = cursor.getString(0) ?: displayName
            }
        }
        if ('.' !in displayName) {
            MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mime)
                ?.takeIf { it.isNotBlank() }
                ?.let { displayName += ".$it" }
        }

        // clearSharedFiles also deletes files with the ktp- prefix, so a copy left in the cache is
        // removed when it runs.
        val temp = File.createTempFile("ktp-", ".bin", context.cacheDir)
        try {
            // Copy the picked document into the cache file; null when it cannot be opened
            withContext(Dispatchers.IO) {
                resolver.openInputStream(uri)?.use { input ->
                    temp.outputStream().use { output -> input.copyTo(output) }
                }
            } ?: error("Не удалось открыть файл")
            // The limit applies to the copied bytes, 5 * 1024 * 1024 = 5,242,880. One byte more is
            // refused before any request is sent.
            if (temp.length() > 5L * 1024L * 1024L) error("Файл больше 5 МБ")
            val part = MultipartBody.Part.createFormData(
                "file",
                displayName,
                temp.asRequestBody(mime.toMediaTypeOrNull()),
            )
            val plain = "text/plain".toMediaTypeOrNull()
            return school(
                action = "Файл КТП",
                ok = { it.ok },
                err = { it.error },
            ) {
                // The plan id, revision and token go as text/plain form parts beside the file.
                ktpImport(part, planId.toString().toRequestBody(plain), revision.toString().toRequestBody(plain), prefs.token.toRequestBody(plain))
            }
        } finally {
            // Runs on success and on failure alike, so the copy is deleted once the call ends.
            temp.delete()
        }
    }

    /**
     * Returns the reply's added count. replace is passed through unchanged.
     */
    suspend fun ktpImportCommit(importToken: String, replace: Boolean = false): Int {
        return school(
            action = "Файл КТП",
            ok = { it.ok },
            err = { it.error },
        ) {
            ktpImportCommit(
                buildParams(
                    "import_token" to importToken,
                    "replace" to replace,
                )
            )
        }.added
    }

    /**
     * Returns the reply's count. redo is passed through unchanged.
     */
    suspend fun ktpDistribute(planId: Long, redo: Boolean): Int {
        return school(
            action = "Расстановка тем",
            ok = { it.ok },
            err = { it.error },
        ) {
            ktpDistribute(
                buildParams(
                    "plan_id" to planId,
                    "redo" to redo,
                )
            )
        }.count
    }

    suspend fun changes(date: String): ChangesResponse {
        return school(
            action = "Замены",
            ok = { it.ok },
            err = { it.error },
        ) {
            changes(buildParams("date" to date))
        }
    }

    /**
     * Uses params rather than buildParams. With a non-null lessonId both give the same map: token
     * and lesson_id.
     */
    suspend fun lessonFiles(lessonId: Long): LessonFilesResponse =
        call("Файлы урока", { it.ok }, { it.error }) {
            it.lessonFiles(params("lesson_id" to lessonId))
        }

    /**
     * Uses params, so a null reason stays in the map as a null value.
     */
    suspend fun change(entryId: Long, date: String, kind: String, teacherId: Long, reason: String?) {
        school<OkDto>("Замена", { it.ok }, { it.error }) {
            it.change(params("entry_id" to entryId, "date" to date, "kind" to kind, "teacher_id" to teacherId, "reason" to reason))
        }
    }

    suspend fun ktpAction(planId: Long, revision: Long, action: String, comment: String?) {
        school<OkDto>("КТП", { it.ok }, { it.error }) {
            it.ktpAction(params(
                "plan_id" to planId, "revision" to revision, "action" to action, "comment" to comment
            ))
        }
    }

    /** Вызов полного API с проверкой ответа. */
    private suspend fun <T> call(
        action: String,
        ok: (T) -> Boolean,
        err: (T) -> String?,
        block: suspend FullApi.(FullApi) -> Response<T>
    ): T {
        // full() is passed both as receiver and as argument, as in school, so blocks can use
        // it.x(...) or x(...).
        return checked(action, block(full(), full()), ok, err)
    }

    /** Вызов полного API, ответ которого — простое подтверждение. */
    private suspend fun okCall(action: String = "Администрирование", block: suspend FullApi.(FullApi) -> Response<OkDto>) {
        call(action, { it.ok }, { it.error }, block)
    }

    /**
     * The token goes in first. A caller pair named token would replace it, since a later put
     * overwrites an earlier one. Null values are kept.
     */
    private fun params(vararg pairs: Pair<String, Any?>): Map<String, Any?> =
        buildMap {
            put("token", prefs.token)
            pairs.forEach { (k, v) -> put(k, v) }
        }

    // params without null values, as WorksApi's maps take none; Gson leaves nulls out of the other
    // APIs' maps anyway.
    private fun buildParams(vararg pairs: Pair<String, Any?>): Map<String, Any> =
        buildMap { params(*pairs).forEach { (k, v) -> if (v != null) put(k, v) } }

    /** Файл в кэш-каталоге shared с очищенным именем. Файлы старше суток вычищаются
     *  при каждом обращении. */
    fun sharedFile(name: String): File {
        // Created on demand; mkdirs does nothing when the directory exists.
        val dir = File(context.cacheDir, "shared").apply { mkdirs() }
        // Age is measured from lastModified, so a file rewritten recently survives even if it was
        // first created long ago.
        dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 86_400_000L }
            ?.forEach { it.delete() }
        // The characters \ / : * ? " < > | and control characters become _, leading dots are
        // dropped after trimming, and the result is cut to 120 characters. Example:
        // "../report:1.csv" becomes ".._report_1.csv" and then "_report_1.csv". A name left empty
        // becomes "file".
        val clean = name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().trimStart('.')
            .take(120).ifBlank { "file" }
        return File(dir, clean).also {
            // The resolved path must lie inside the shared directory, otherwise require throws
            // IllegalArgumentException.
            require(it.canonicalPath.startsWith(dir.canonicalPath + File.separator)) { "Недопустимое имя файла" }
        }
    }

    /** Сохраняет тело ответа в файл общего кэша. */
    private suspend fun download(action: String, response: Response<ResponseBody>, name: String): File {
        // The 401 check comes before the body is used, so the session is cleared even if the
        // server sent a body. Any other non-2xx reply or missing body throws with httpError over
        // the error body.
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        val body = response.body()
        if (!response.isSuccessful || body == null) error(httpError(action, response.code(), response.errorBody()?.string()))
        val file = sharedFile(name)
        withContext(Dispatchers.IO) {
            // Copied on Dispatchers.IO, with both streams closed by use. An existing file with the
            // same sanitized name is overwritten.
            body.byteStream().use { input -> file.outputStream().use { output -> input.copyTo(output) } }
        }
        return file
    }

    /** Загрузить учительский файл к уроку. Возвращает созданный file_id. */
    suspend fun uploadLessonFile(lessonId: Long, uri: Uri): Long {
        // Same naming and temp-file steps as ktpImport, with an upload- prefix and a limit of 15 *
        // 1024 * 1024 = 15,728,640 bytes. Returns file_id from the checked reply.
        val resolver = context.contentResolver
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        var fileName = "file"
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) fileName = cursor.getString(0) ?: fileName
            }
        if (!fileName.contains('.')) {
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
            if (!ext.isNullOrBlank()) fileName += ".$ext"
        }
        val tmp = File.createTempFile("upload-", ".bin", context.cacheDir)
        try {
            resolver.openInputStream(uri)?.use { input ->
                tmp.outputStream().use { output -> input.copyTo(output) }
            } ?: error("Не удалось открыть файл")
            if (tmp.length() > 15L * 1024 * 1024) {
                error("Файл больше 15 МБ — прикрепить нельзя")
            }
            val part = MultipartBody.Part.createFormData(
                "file", fileName, tmp.asRequestBody(mime.toMediaTypeOrNull())
            )
            // lessonId and the token are sent as text/plain parts beside the part named "file".
            val response = full().uploadLessonFile(
                part,
                lessonId.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                prefs.token.toRequestBody("text/plain".toMediaTypeOrNull())
            )
            return checked("Загрузка файла", response, { it.ok }, { it.error }).file_id
        } finally {
            tmp.delete()
        }
    }

    /** Скачать файл урока. */
    suspend fun downloadLessonFile(fileId: Long, name: String): File =
        download("Скачивание файла", full().fileGet(buildParams("file_id" to fileId)), name)

    /** Удалить учительский файл урока. */
    suspend fun deleteLessonFile(fileId: Long) =
        okCall("Удаление файла") { it.fileDelete(buildParams("file_id" to fileId)) }

    // ---------- Дневник ----------
    suspend fun diaryExtra(): DiaryExtraResponse =
        call("Дневник", { it.ok }, { it.error }) { it.diaryExtra(buildParams()) }

    // ---------- Проверка работ запросом ----------
    suspend fun checkList(): CheckListResponse =
        call("Проверенные работы", { it.ok }, { it.error }) { it.checkList(buildParams()) }

    suspend fun checkView(id: Long): CheckFullDto =
        call("Проверенная работа", { it.ok && it.check != null }, { it.error }) {
            it.checkView(buildParams("check_id" to id))
        }.check!!

    // Открыть фотографию работы — бинарный ответ из full API.
    suspend fun checkImage(id: Long): File {
        // The file is named check-<id>.jpg whatever the image type is; download then sanitizes the
        // name and stores the file in the shared cache.
        val r = full().checkImage(buildParams("check_id" to id))
        return download("Фотография работы", r, "check-$id.jpg")
    }

    // Удалить работу.
    suspend fun checkDelete(id: Long) {
        okCall("Удаление работы") { it.checkDelete(buildParams("check_id" to id)) }
    }

    /**
     * Keeps only the last path segment of the server's filename, splitting on both / and \, and
     * rejects blank, "." and ".."; sharedFile then sanitizes it again. Example:
     * "exports/class/report.csv" becomes "report.csv", and a null name or ".." uses the fallback.
     */
    private suspend fun csvFile(r: CsvResponse, fallback: String): File {
        val name = r.filename
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.takeUnless { it.isBlank() || it == "." || it == ".." }
            ?: fallback
        val out = sharedFile(name)
        withContext(Dispatchers.IO) { writeCsv(out, r) }
        return out
    }

    /**
     * A null text writes an empty file instead of failing.
     */
    private fun writeCsv(file: File, r: CsvResponse) = file.writeText(r.text.orEmpty())

    // Выгрузка ведомости за период в CSV.
    suspend fun reportCsv(pair: String, periodId: Long): File {
        val r = call("Выгрузка ведомости", { it.ok }, { it.error }) {
            it.reportCsv(buildParams("pair" to pair, "period" to periodId))
        }
        return csvFile(r, "vedomost.csv")
    }

    // Выгрузка результатов в CSV.
    suspend fun issueCsv(issueId: Long): File {
        val r = call("Выгрузка результатов", { it.ok }, { it.error }) {
            it.issueCsv(buildParams("issue_id" to issueId))
        }
        return csvFile(r, "rezultaty.csv")
    }

    // Сменить логин. Непустой новый логин сохраняется в настройках.
    suspend fun changeLogin(login: String, password: String): String {
        // The login confirmed by the server is stored, not the argument. A blank reply leaves
        // prefs.userLogin as it was and returns an empty string.
        val r = call("Смена логина", { it.ok }, { it.error }) { it.changeLoginRequest(login, password) }
        val name = r.login.orEmpty()
        if (name.isNotBlank()) prefs.userLogin = name
        return name
    }

    // Список учеников класса.
    suspend fun students(classId: Long): StudentsResponse =
        call("Ученики", { it.ok }, { it.error }) { it.students(buildParams("class_id" to classId)) }

    // ── Добавление учеников; возвращает число добавленных ──
    suspend fun addStudents(classId: Long, names: String): Int =
        call("Добавление учеников", { it.ok }, { it.error }) { api ->
            api.studentAdd(buildParams("class_id" to classId, "names" to names))
        }.added

    // ── Сохранение ученика ──
    suspend fun saveStudent(id: Long, name: String, note: String, classId: Long) =
        okCall("Сохранение ученика") { api ->
            api.studentSave(buildParams(
                "student_id" to id, "full_name" to name, "note" to note, "class_id" to classId))
        }

    // ── Удаление ученика ──
    suspend fun deleteStudent(id: Long) =
        okCall("Удаление ученика") { api ->
            api.studentDelete(buildParams("student_id" to id))
        }

    // ── Учётные записи учеников класса; reset — выдать заново ──
    suspend fun generateAccounts(classId: Long, reset: Boolean): AccountsResponse =
        call("Доступы класса", { it.ok }, { it.error }) { api ->
            api.accountsGenerate(buildParams("class_id" to classId, "reset" to reset))
        }

    // Новый пароль для учётной записи пользователя.
    suspend fun accountPassword(userId: Long): IssuedPasswordResponse =
        call("Новый пароль", { it.ok }, { it.error }) { api ->
            api.accountPassword(buildParams("user_id" to userId))
        }

    // ── Администрирование: what — действие, pairs — поля запроса ──
    suspend fun adminAction(what: String, vararg pairs: Pair<String, Any?>) =
        okCall { adminOk(what, buildParams(*pairs)) }

    // ── Справочник предметов ──
    suspend fun subjects(): SubjectsResponse =
        call("Предметы", { it.ok }, { it.error }) { api -> api.subjects(buildParams()) }

    suspend fun saveSubject(id: Long, name: String): SaveIdResponse =
        call("Предмет", { it.ok }, { it.error }) { api ->
            api.subjectSave(buildParams("subject_id" to id, "name" to name))
        }

    // ── Список учителей ──
    suspend fun teachers(): TeachersResponse =
        call("Учителя", { it.ok }, { it.error }) { api -> api.teachers(buildParams()) }
    // --- сотрудники и назначения ---
    suspend fun addTeacher(name: String): IssuedPasswordResponse =
        call("Новый учитель", { it.ok }, { it.error }) {
            teacherAdd(buildParams("name" to name))
        }

    suspend fun teacherPassword(id: Long): IssuedPasswordResponse =
        call("Пароль учителя", { it.ok }, { it.error }) {
            teacherPassword(buildParams("user_id" to id))
        }

    /**
     * Both id lists go into the map as List values. The reply's added count is returned.
     */
    suspend fun assignAdd(userId: Long, classIds: List<Long>, subjectIds: List<Long>): Int =
        call("Назначение журналов", { it.ok }, { it.error }) {
            assignAdd(
                buildParams(
                    "user_id" to userId,
                    "class_ids" to classIds,
                    "subject_ids" to subjectIds
                )
            )
        }.added

    // --- периоды ---
    suspend fun periodsAdmin(): PeriodsAdminResponse =
        call("Учебный год", { it.ok }, { it.error }) {
            periods(buildParams())
        }

    suspend fun savePeriod(id: Long, name: String, start: String, finish: String): SaveIdResponse =
        call("Период", { it.ok }, { it.error }) {
            periodSave(
                buildParams(
                    "period_id" to id,
                    "name" to name,
                    "start" to start,
                    "finish" to finish
                )
            )
        }

    // --- журнал событий ---
    suspend fun audit(q: String, action: String, page: Int): AuditResponse =
        call("Журнал событий", { it.ok }, { it.error }) {
            audit(
                buildParams(
                    "q" to q,
                    "action" to action,
                    "page" to page
                )
            )
        }

    // --- администраторы ---
    suspend fun admins(): AdminsResponse =
        call("Администраторы", { it.ok }, { it.error }) {
            admins(buildParams())
        }

    suspend fun addAdmin(name: String, login: String, all: Boolean, perms: List<String>): IssuedPasswordResponse =
        call("Новый администратор", { it.ok }, { it.error }) {
            adminAdd(
                buildParams(
                    "name" to name,
                    "login" to login,
                    "all" to all,
                    "perms" to perms
                )
            )
        }

    /** Пароль администратора для пользователя с данным id. */
    suspend fun adminPassword(id: Long) = call(
        action = "Пароль администратора",
        ok = { it.ok },
        err = { it.error },
    ) { api -> api.adminPassword(buildParams("user_id" to id)) }

    suspend fun hideIssue(issueId: Long, hidden: Boolean) =
        okCall("Скрыть задание") { api ->
            api.issueHide(buildParams("issue_id" to issueId, "hidden" to hidden))
        }

    /** Выдать задание снова. */
    suspend fun reissue(
        issueId: Long,
        opens: String,
        closes: String,
        minutes: Int,
        attempts: Int,
        shuffle: Boolean,
        showAnswers: Boolean,
        strictTime: Boolean,
        oneByOne: Boolean,
        onlyMissing: Boolean,
        hideOld: Boolean,
    ) = call(
        action = "Выдать снова",
        ok = { it.ok },
        err = { it.error },
    ) { api ->
        api.issueReissue(
            buildParams(
                "issue_id" to issueId,
                "opens" to opens,
                "closes" to closes,
                "minutes" to minutes,
                "attempts" to attempts,
                "shuffle" to shuffle,
                "show_answers" to showAnswers,
                "strict_time" to strictTime,
                "one_by_one" to oneByOne,
                "only_missing" to onlyMissing,
                "hide_old" to hideOld,
            ),
        )
    }

    // --- Варианты задания ---

    suspend fun startVariant(taskId: Long, pair: String): Long {
        // job_id must be positive for the reply to count as success.
        val resp = call(
            action = "Вариант задания",
            ok = { it.ok && it.job_id > 0 },
            err = { it.error },
        ) { api -> api.variantStart(buildParams("task_id" to taskId, "pair" to pair)) }
        return resp.job_id
    }

    suspend fun variants(group: String, pair: String) = call(
        action = "Варианты",
        ok = { it.ok },
        err = { it.error },
    ) { api -> api.variants(buildParams("group" to group, "pair" to pair)) }

    /**
     * The studentId → taskId map becomes a list of {student_id, task_id} objects in the map's
     * iteration order; for example {5→12, 6→13} gives two entries.
     */
    suspend fun issueVariants(
        group: String,
        pair: String,
        opens: String,
        closes: String,
        minutes: Int,
        attempts: Int,
        shuffle: Boolean,
        showAnswers: Boolean,
        assignment: Map<Long, Long>,
    ) = call(
        action = "Выдача вариантов",
        ok = { it.ok },
        err = { it.error },
    ) { api ->
        val assignList = assignment.entries.map { (studentId, taskId) ->
            mapOf("student_id" to studentId, "task_id" to taskId)
        }
        api.variantsIssue(
            buildParams(
                "group" to group,
                "pair" to pair,
                "opens" to opens,
                "closes" to closes,
                "minutes" to minutes,
                "attempts" to attempts,
                "shuffle" to shuffle,
                "show_answers" to showAnswers,
                "assignment" to assignList,
            ),
        )
    }

    /** Дневник за выбранный период; при 401 авторизация сбрасывается. */
    suspend fun loadDiary(periodId: Long = 0): DiaryResponse {
        val r = api().diary(DiaryRequest(prefs.token, periodId))
        val b = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (r.isSuccessful && b != null && b.ok) return b
        error(b?.error ?: httpError("Дневник", r.code(), r.errorBody()?.string()))
    }

    suspend fun loadLearnerIssues(): List<LearnerIssueDto> {
        val r = api().learnerIssues(TokenRequest(prefs.token))
        val b = r.body()
        if (r.code() == 401) { prefs.clearAuth(); throw IllegalStateException("Нужно войти заново") }
        if (!r.isSuccessful || b?.ok != true) throw IllegalStateException(b?.error ?: httpError("Задания", r.code(), r.errorBody()?.string()))
        return b.issues
    }

    suspend fun startLearnerWork(issueId: Long): LearnerWorkDto {
        val r = api().learnerWorkStart(LearnerWorkStartRequest(prefs.token, issueId))
        val b = r.body()
        if (r.code() == 401) { prefs.clearAuth(); throw IllegalStateException("Нужно войти заново") }
        if (!r.isSuccessful || b?.ok != true || b.work == null) throw IllegalStateException(b?.error ?: httpError("Открытие задания", r.code(), r.errorBody()?.string()))
        return b.work
    }

    /**
     * Sends the given work's issue_id and submission together with the answers map. The result
     * must be present for success.
     */
    suspend fun submitLearnerWork(work: LearnerWorkDto, answers: Map<String, Any?>): LearnerWorkResultDto {
        val r = api().learnerWorkSubmit(LearnerWorkSubmitRequest(prefs.token, work.issue_id, work.submission, answers))
        val b = r.body()
        if (r.code() == 401) { prefs.clearAuth(); throw IllegalStateException("Нужно войти заново") }
        if (!r.isSuccessful || b?.ok != true || b.result == null) throw IllegalStateException(b?.error ?: httpError("Отправка задания", r.code(), r.errorBody()?.string()))
        return b.result
    }

    suspend fun loadAdminDashboard(): AdminDashboardDto {
        val r = api().adminDashboard(TokenRequest(prefs.token))
        val b = r.body()
        if (r.code() == 401) { prefs.clearAuth(); throw IllegalStateException("Нужно войти заново") }
        if (!r.isSuccessful || b?.ok != true || b.dashboard == null) throw IllegalStateException(b?.error ?: httpError("Панель администратора", r.code(), r.errorBody()?.string()))
        return b.dashboard
    }

    suspend fun loadAdminUsers(role: String = "all"): List<AdminUserDto> {
        val r = api().adminUsers(AdminUsersRequest(prefs.token, role))
        val b = r.body()
        if (r.code() == 401) { prefs.clearAuth(); throw IllegalStateException("Нужно войти заново") }
        if (!r.isSuccessful || b?.ok != true) throw IllegalStateException(b?.error ?: httpError("Пользователи", r.code(), r.errorBody()?.string()))
        return b.users
    }

    /**
     * Like resetAdminUserPassword, saveAdminClass and addAdminClass, this has no 401 branch, so an
     * expired token does not clear the session.
     */
    suspend fun setAdminUserActive(userId: Long, active: Boolean) {
        val r = api().adminUserState(AdminUserStateRequest(prefs.token, userId, active))
        val b = r.body()
        if (!r.isSuccessful || b?.ok != true) throw IllegalStateException(b?.error ?: httpError("Статус пользователя", r.code(), r.errorBody()?.string()))
    }

    suspend fun resetAdminUserPassword(userId: Long, password: String) {
        val r = api().adminUserPassword(AdminUserPasswordRequest(prefs.token, userId, password))
        val b = r.body()
        if (!r.isSuccessful || b?.ok != true) throw IllegalStateException(b?.error ?: httpError("Сброс пароля", r.code(), r.errorBody()?.string()))
    }

    suspend fun loadAdminClasses(): AdminClassesResponse {
        val r = api().adminClasses(TokenRequest(prefs.token))
        val b = r.body()
        if (r.code() == 401) { prefs.clearAuth(); throw IllegalStateException("Нужно войти заново") }
        if (!r.isSuccessful || b?.ok != true) throw IllegalStateException(b?.error ?: httpError("Классы", r.code(), r.errorBody()?.string()))
        return b
    }

    /**
     * Предзагрузка журнала учителя для офлайна.
     * Возвращает пару (успешно загружено, всего).
     */
    suspend fun preloadOfflineCache(
        allPeriods: Boolean = true,
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ): Pair<Int, Int> {
        // Only teacher and admin sessions preload; any other session gets (0, 0) without a
        // request.
        if (prefs.token.isBlank() || prefs.userRole !in listOf("teacher", "admin")) return 0 to 0
        // Pairs and periods are refreshed first. If that fails, nothing is preloaded and (0, 0) is
        // returned, even when Room still holds older pairs.
        runCatching { refreshPairs() }.onFailure { return 0 to 0 }
        val pairs = dao.allPairs()
        // With allPeriods false, at most one period is used: the selected one, else the first
        // period containing today, else none, which makes total 0.
        val periods = dao.allPeriods().let { all ->
            if (allPeriods) all
            else {
                val selected = all.filter { it.id == prefs.selectedPeriod }
                // Берём выбранный период, а если его нет — первый период, в который попадает сегодняшняя дата.
                selected.ifEmpty {
                    val today = LocalDate.now().toString()
                    all.filter { p -> today in p.start..p.finish }.take(1)
                }
            }
        }
        // Example: 3 pairs and 2 periods give 6 journal requests, made one period at a time.
        val total = pairs.size * periods.size
        if (total == 0) return 0 to 0
        var done = 0
        var successful = 0
        var consecutiveErrors = 0
        for (period in periods) for (pair in pairs) {
            // Each refreshJournal failure is swallowed and counted. Two failures in a row end the
            // loop early: successes on requests 1–2 and failures on 3–4 return (2, 6), and
            // progress stops at 4 of 6.
            val ok = runCatching { refreshJournal(pair.key, period.id) }.isSuccess
            done++
            if (ok) { successful++; consecutiveErrors = 0 } else consecutiveErrors++
            onProgress(done, total)
            // Если сеть пропала или сервер недоступен, выходим быстро, но сохраняем частичный кэш.
            if (consecutiveErrors >= 2) return successful to total
            // Небольшая пауза между запросами к серверу.
            delay(60)
        }
        return successful to total
    }

    /** Сохранение изменений класса. */
    suspend fun saveAdminClass(classId: Long, name: String, teacherUserId: Long) {
        val response = api().adminClassSave(AdminClassSaveRequest(token = prefs.token, class_id = classId, name = name, teacher_user_id = teacherUserId))
        val body = response.body()
        if (!response.isSuccessful || body?.ok != true) throw IllegalStateException(body?.error ?: httpError("Сохранение класса", response.code(), response.errorBody()?.string()))
    }

    suspend fun addAdminClass(name: String, teacherUserId: Long): Long {
        val response = api().adminClassAdd(AdminClassAddRequest(token = prefs.token, name = name, teacher_user_id = teacherUserId))
        val body = response.body()
        if (!response.isSuccessful || body?.ok != true || body.class_id == 0L) throw IllegalStateException(body?.error ?: httpError("Создание класса", response.code(), response.errorBody()?.string()))
        return body.class_id
    }

    suspend fun loadCheckOptions(pair: String): CheckOptionsResponse {
        val r = api().checkOptions(CheckOptionsRequest(prefs.token, pair))
        val body = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!r.isSuccessful || body == null || !body.ok) {
            error(body?.error ?: httpError("Параметры проверки", r.code(), r.errorBody()?.string()))
        }
        return body
    }

    suspend fun startCheck(photoUri: Uri, pair: String, studentId: Long, lessonId: Long?, taskId: Long?, what: String): Long {
        val resolver = context.contentResolver
        val mime = resolver.getType(photoUri) ?: "image/jpeg"
        // The extension only follows the reported MIME type. A missing type is treated as
        // image/jpeg, and any other unlisted type gets .jpg.
        val ext = when (mime) {
            "image/png" -> ".png"
            "image/webp" -> ".webp"
            "image/heic", "image/heif" -> ".heic"
            else -> ".jpg"
        }
        // The journal-work- prefix is one of those clearSharedFiles deletes. The temp file's own
        // name is sent as the photo's file name.
        val tmp = File.createTempFile("journal-work-", ext, context.cacheDir)
        try {
            resolver.openInputStream(photoUri)?.use { input ->
                tmp.outputStream().use { output -> input.copyTo(output) }
            } ?: error("Не удалось открыть фотографию")
            val imagePart = MultipartBody.Part.createFormData(
                "photo",
                tmp.name,
                tmp.asRequestBody(mime.toMediaTypeOrNull())
            )
            val plain = "text/plain".toMediaTypeOrNull()
            // Null lessonId and taskId are sent as "0" text parts, beside the pair, the student id
            // and what.
            val r = api().startCheck(
                imagePart,
                pair.toRequestBody(plain),
                studentId.toString().toRequestBody(plain),
                (lessonId ?: 0L).toString().toRequestBody(plain),
                (taskId ?: 0L).toString().toRequestBody(plain),
                what.toRequestBody(plain)
            )
            val body = r.body()
            if (r.code() == 401) {
                prefs.clearAuth()
                error("Нужно войти заново")
            }
            // A job_id of 0 counts as failure even when ok is true.
            if (!r.isSuccessful || body == null || !body.ok || body.job_id == 0L) {
                error(body?.error ?: httpError("Проверка фотографии", r.code(), r.errorBody()?.string()))
            }
            return body.job_id
        } finally {
            tmp.delete()
        }
    }

    suspend fun checkStatus(jobId: Long): CheckStatusResponse {
        val r = api().checkStatus(CheckStatusRequest(prefs.token, jobId))
        val body = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!r.isSuccessful || body == null || !body.ok) {
            error(body?.error ?: httpError("Проверка фотографии", r.code(), r.errorBody()?.string()))
        }
        return body
    }

    suspend fun saveCheck(jobId: Long, grade: String, comment: String): CheckSaveResponse {
        val r = api().saveCheck(CheckSaveRequest(prefs.token, jobId, grade, comment))
        val body = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!r.isSuccessful || body == null || !body.ok) {
            error(body?.error ?: httpError("Сохранение проверки", r.code(), r.errorBody()?.string()))
        }
        return body
    }

    /**
     * True only when both pairs and periods are stored; students, lessons and marks are not
     * checked.
     */
    suspend fun hasOfflineJournalData(): Boolean = dao.allPairs().isNotEmpty() && dao.allPeriods().isNotEmpty()

    fun enqueueSync() {
        // One-off SyncWorker run that waits for a network connection, with preload=false in its
        // input data. Under the unique name "journal-sync-now", APPEND_OR_REPLACE queues a new
        // request after one already running, and starts fresh if the previous chain failed or was
        // cancelled.
        val work = OneTimeWorkRequestBuilder<SyncWorker>()
            .setInputData(workDataOf("preload" to false))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork("journal-sync-now", ExistingWorkPolicy.APPEND_OR_REPLACE, work)
    }

    /**
     * Cancels both unique names used in this class, the one-off and the periodic job. It is called
     * together with clearLocalData in logout, in switchAccount and on the login of a non-teacher.
     */
    private fun cancelSyncWorkers() {
        WorkManager.getInstance(context).cancelUniqueWork("journal-sync-now")
        WorkManager.getInstance(context).cancelUniqueWork("journal-periodic-sync")
    }

    fun schedulePeriodicSync() {
        // Repeats every 2 hours when connected, with preload=true in its input data. UPDATE keeps
        // one job under the name and changes its settings instead of adding a second job.
        val work = PeriodicWorkRequestBuilder<SyncWorker>(2, TimeUnit.HOURS)
            .setInputData(workDataOf("preload" to true))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("journal-periodic-sync", ExistingPeriodicWorkPolicy.UPDATE, work)
    }

    fun clearSharedFiles() {
        // Deletes the shared and camera cache directories and the temporary upload-, ktp- and
        // journal-work- files made by the upload methods. runCatching hides any I/O error, so the
        // caller does not fail here.
        runCatching {
            listOf("shared", "camera").forEach { File(context.cacheDir, it).deleteRecursively() }
            context.cacheDir.listFiles()
                ?.filter { file -> listOf("upload-", "ktp-", "journal-work-").any { file.name.startsWith(it) } }
                ?.forEach(File::delete)
        }
    }

    suspend fun clearLocalData() {
        // All seven tables are emptied in one transaction, including both pending queues, so
        // unsent edits are lost; that is why switchAccount refuses to run while any are pending.
        // workMarks is not touched.
        db.withTransaction {
            dao.clearPairs()
            dao.clearPeriods()
            dao.clearAllStudents()
            dao.clearAllLessons()
            dao.clearAllMarks()
            dao.clearPending()
            dao.clearPendingLessons()
        }
    }

    /** Сохранить урок локально и поставить офлайн-операцию в очередь. */
    internal suspend fun insertLessonWithOp(
        pair: String, tempId: Long, period: PeriodEntity, date: String, topic: String, homework: String, op: PendingLessonOp,
    ) {
        // addLesson calls this inside db.withTransaction; on its own, the two writes do not commit
        // together.
        dao.upsertLessons(listOf(LessonEntity(pair, tempId, period.id, date, topic, homework)))
        dao.insertPendingLesson(op)
    }

    /** Сохранить журнал с учётом офлайн-операций. */
    internal suspend fun applyJournal(j: JournalDto, periodId: Long) {
        // ученики — без фильтра по четверти
        dao.clearStudents(j.pair)
        // Students of the pair are replaced in full on every journal, whichever period it is for.
        dao.upsertStudents(j.students.map { StudentEntity(j.pair, it.id, it.name) })

        val serverLids = j.lessons.map { it.id }
        // Lessons are replaced only for this pair and period. Marks are cleared only for the
        // lesson ids the server returned, so marks of local negative-id lessons survive, and a
        // journal with no lessons clears no marks.
        dao.clearLessons(j.pair, periodId)              // только эта четверть локально
        if (serverLids.isNotEmpty()) dao.clearMarksForLessons(j.pair, serverLids)
        dao.upsertLessons(j.lessons.map { LessonEntity(j.pair, it.id, periodId, it.date, it.topic, it.homework) })
        // Server marks are written before the overlays below, so pending values win.
        dao.upsertMarks(j.marks.map { MarkEntity(j.pair, it.lesson_id, it.student_id, it.value) })
        // Example: earlier entries for lessons 10 and 99, and server lessons [10, 11]. The entries
        // for 10 are dropped, those for 99 are kept, and the new work_marks grouped by (lesson,
        // student) are added. A journal without work_marks leaves the map unchanged.
        j.work_marks?.let { wms ->
            val wm = _workMarks.value.filterKeys { it.first !in serverLids } +
                wms.groupBy { it.lesson_id to it.student_id }
            _workMarks.value = wm
        }

        // Поверх «как в БД» нельзя затереть ещё не отправленные офлайн-правки учителя
        val pendingLessons = dao.pendingLessonOpsForPair(j.pair)
        // A delete op removes what the server still returned, an update op applies its unsent text
        // again, and an add op restores a phone-only lesson, but only for this period, since
        // clearLessons removed it.
        for (op in pendingLessons) when (op.kind) {
            "delete" -> { dao.deleteMarksForLesson(j.pair, op.lessonId); dao.deleteLesson(j.pair, op.lessonId) }
            "update" -> dao.updateLesson(op.lessonId, op.topic, op.homework)
            "add" -> if (op.periodId == periodId)
                dao.upsertLessons(listOf(LessonEntity(j.pair, op.lessonId, op.periodId, op.date, op.topic, op.homework)))
        }
        val pending = dao.pendingForPair(j.pair)
        // Each unsent mark for the pair is written over the server value, so the local edit stays
        // visible until sync reports it accepted or rejected.
        for (op in pending) dao.upsertMark(MarkEntity(j.pair, op.lessonId, op.studentId, op.value))
    }

    /**
     * Has no transaction of its own; saveLesson(lessonId, topic, homework) calls it inside
     * db.withTransaction, so the update and the queued op commit together.
     */
    suspend fun saveLesson(lessonId: Long, topic: String, homework: String, op: PendingLessonOp) {
        dao.updateLesson(lessonId, topic, homework)
        dao.insertPendingLesson(op)
    }
}
