package ru.lannerel.journalteacher.data

import java.time.LocalDate
import kotlinx.coroutines.delay

// This file holds one section of the JournalRepository class. It covers saving and adding admin classes,
// and preloading the offline cache by refreshing pairs and journals for the chosen periods.
// Members used here but declared elsewhere in the class:
//   private fun api(): JournalApi
//   suspend fun refreshPairs()
//   private fun httpError(action: String, code: Int, raw: String?): String
//   suspend fun refreshJournal(pair: String, period: Long)
class JournalRepository(
    private val prefs: AppPrefs,
    private val dao: JournalDao
) {
    /**
     * Предзагрузка журнала учителя для офлайна.
     * Возвращает пару (успешно загружено, всего).
     */
    suspend fun preloadOfflineCache(
        allPeriods: Boolean = true,
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ): Pair<Int, Int> {
        if (prefs.token.isBlank() || prefs.userRole !in listOf("teacher", "admin")) return 0 to 0
        // If the pair list cannot be refreshed, nothing is preloaded and the result is 0 to 0.
        runCatching { refreshPairs() }.onFailure { return 0 to 0 }
        val pairs = dao.allPairs()
        val periods = dao.allPeriods().let { all ->
            if (allPeriods) all
            else {
                val selected = all.filter { it.id == prefs.selectedPeriod }
                // Берём выбранный период, а если его нет — первый период, в который попадает сегодняшняя дата.
                selected.ifEmpty {
                    val today = LocalDate.now().toString()
                    // Dates compare as ISO yyyy-MM-dd strings, where text order matches date
                    // order, and both period ends count as inside.
                    all.filter { p -> today in p.start..p.finish }.take(1)
                }
            }
        }
        // One request per pair and period, so 5 pairs across 3 periods give a total of 15.
        val total = pairs.size * periods.size
        if (total == 0) return 0 to 0
        var done = 0
        var successful = 0
        // Any success resets this count, so only two failures in a row end the preload.
        var consecutiveErrors = 0
        for (period in periods) for (pair in pairs) {
            // A failed journal is counted and skipped, never thrown, so one bad pair does not stop
            // the loop.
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
        // The server's own error text wins over the HTTP description.
        if (!response.isSuccessful || body?.ok != true) throw IllegalStateException(body?.error ?: httpError("Сохранение класса", response.code(), response.errorBody()?.string()))
    }

    suspend fun addAdminClass(name: String, teacherUserId: Long): Long {
        val response = api().adminClassAdd(AdminClassAddRequest(token = prefs.token, name = name, teacher_user_id = teacherUserId))
        val body = response.body()
        // A zero class_id counts as a failure even when ok is true.
        if (!response.isSuccessful || body?.ok != true || body.class_id == 0L) throw IllegalStateException(body?.error ?: httpError("Создание класса", response.code(), response.errorBody()?.string()))
        return body.class_id
    }

}
