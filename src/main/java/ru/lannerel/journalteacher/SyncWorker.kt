package ru.lannerel.journalteacher

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import ru.lannerel.journalteacher.data.JournalRepository

// Фоновая синхронизация через WorkManager; по флагу preload дополнительно прогревает офлайн-кэш.
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repo = JournalRepository(applicationContext)
        if (repo.prefs.token.isBlank()) return Result.success() // не авторизован — нечего делать
        val synced = repo.sync()
        // The token is read again here, not reused from the first check.
        synced.onFailure {
            // Токен пуст — сессии нет, повтор бесполезен.
            if (repo.prefs.token.isBlank()) return Result.success()
            // Any other failure makes WorkManager rerun the job later, per its backoff policy.
            return Result.retry()
        }
        // По флагу preload прогреваем офлайн-кэш; ошибки тут не валят задачу.
        if (inputData.getBoolean("preload", false)) {
            runCatching { repo.preloadOfflineCache(false) }
        }
        return Result.success()
    }

}
