package ru.lannerel.journalteacher.data

import android.content.Context
import kotlinx.coroutines.flow.Flow

class JournalRepository(
    context: Context,
    private val prefs: AppPrefs,
    db: AppDb,
) {
    val pairs: Flow<List<PairEntity>> = db.dao().pairs(prefs.userId)
    val periods: Flow<List<PeriodEntity>> = db.dao().periods(prefs.userId)

    suspend fun switchAccount(userId: Long): Result<Unit> = runCatching {
        if (userId == prefs.userId) return@runCatching
        // Clearing local data below would discard queued changes, so switching is refused while
        // any operation is pending.
        if (pendingOperationCount() > 0) {
            error("Есть несинхронизированные изменения. Сначала синхронизируйте текущий аккаунт.")
        }
        clearSharedFiles()
        val previousUserId = prefs.userId
        // Stores the outgoing account's session before another one replaces it, so it can be
        // activated again later.
        prefs.saveCurrentAccount()
        if (!prefs.activateSavedAccount(userId)) error("Сохранённый аккаунт не найден")
        try {
            loadProfile()
        } catch (e: Exception) {
            // The new account cannot be confirmed, so the previous one becomes active again
            if (previousUserId > 0) prefs.activateSavedAccount(previousUserId)
            error("Для переключения аккаунта нужен доступ к серверу или действующая сессия. ${e.message.orEmpty()}")
        }
        cancelSyncWorkers()
        clearLocalData()
        prefs.offlineCacheAt = 0L
        if (prefs.userRole in listOf("teacher", "admin")) {
            // A failed refresh does not fail the switch; the account stays active and periodic
            // sync is still scheduled.
            runCatching { refreshPairs() }
            schedulePeriodicSync()
        }
        // Saved a second time so the stored entry reflects the newly loaded profile.
        prefs.saveCurrentAccount()
    }

    suspend fun removeSavedAccount(userId: Long) {
        if (userId == prefs.userId) error("Нельзя удалить активный аккаунт. Сначала переключитесь на другой.")
        prefs.removeSavedAccount(userId)
    }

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

    suspend fun refreshPairs() {
        val response = api().pairs(TokenRequest(prefs.token))
        val body = response.body()
        // Stored auth is cleared before the error, so the next screen requires a fresh login.
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (response.code() == 404) error("На сервере не найден Android API. Обновите серверную часть.")
        if (!response.isSuccessful || body?.ok != true) error(body?.error ?: httpError("Загрузка классов", response.code(), response.errorBody()?.string()))
        applyPairs(body.pairs, body.periods, body.school)
    }
}
