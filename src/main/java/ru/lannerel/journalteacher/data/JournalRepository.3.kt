package ru.lannerel.journalteacher.data

import androidx.room.withTransaction
import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject

class JournalRepository(
    private val prefs: AppPrefs,
    private val db: JournalDatabase
) {
    val dao = db.dao()
    val pairs = dao.pairs()
    val periods = dao.periods()

    private suspend fun applyPairs(pairs: List<PairDto>, periods: List<PeriodDto>, school: String?) {
        db.withTransaction {
            dao.upsertPairs(pairs.map { PairEntity(it.pair, it.label) })
            val keepPeriods = periods.map { it.id }
            dao.deletePeriodsExcept(keepPeriods)
            dao.upsertPeriods(periods.map { PeriodEntity(it.id, it.code, it.title, it.start, it.finish) })
        }
        prefs.school = school.orEmpty()
        // Reset the pair when none is chosen or the chosen one is gone; an empty list leaves it
        // empty.
        if (!prefs.selectedPair.isNotBlank() || pairs.none { it.pair == prefs.selectedPair }) {
            prefs.selectedPair = pairs.firstOrNull()?.pair.orEmpty()
        }
        if (prefs.selectedPeriod == 0L || periods.none { it.id == prefs.selectedPeriod }) {
            val today = LocalDate.now().toString()
            // start and finish are compared as strings, which matches date order only while they
            // are ISO yyyy-MM-dd like today.
            val current = periods.firstOrNull { today >= it.start && today <= it.finish }
            // 0L means no period, which refreshJournal treats as nothing to load.
            prefs.selectedPeriod = current?.id ?: periods.firstOrNull()?.id ?: 0L
        }
    }

    private fun httpError(action: String, code: Int, raw: String?): String {
        val text = raw.orEmpty()
        val serverMessage = runCatching { JSONObject(text).optString("error").trim() }.getOrDefault("")
        // Fall back to the raw body, collapsed to one line and shortened
        val tail = serverMessage.ifBlank { text }.replace(Regex("\\s+"), " ").trim().take(220)
        return if (tail.isBlank()) "$action: сервер вернул HTTP $code" else "$action: HTTP $code · $tail"
    }

    suspend fun refreshJournal(pair: String, period: Long) {
        if (pair.isBlank() || period == 0L) return
        val r = api().journal(JournalPullRequest(prefs.token, pair, period))
        val b = r.body()
        // A 401 drops the saved login before any body checks.
        if (r.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!r.isSuccessful || b == null || !b.ok || b.journal == null) {
            error(b?.error ?: httpError("Журнал", r.code(), r.errorBody()?.string()))
        }
        applyJournal(b.journal)
    }

    suspend fun queueMark(pair: String, period: Long, lessonId: Long, studentId: Long, value: String) {
        db.withTransaction {
            dao.upsertMark(MarkEntity(pair, lessonId, studentId, value))
            // Only the newest value per cell stays queued. It shares the mark's transaction so the
            // two never disagree.
            dao.deletePendingForCell(lessonId, studentId)
            dao.insertPending(PendingMarkOp(UUID.randomUUID().toString(), pair, period, lessonId, studentId, value))
        }
        enqueueSync()
    }
}
