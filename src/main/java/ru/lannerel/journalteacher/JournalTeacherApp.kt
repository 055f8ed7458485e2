package ru.lannerel.journalteacher

import android.app.Application

import ru.lannerel.journalteacher.data.JournalRepository

/**
 * Фоновая синхронизация запускается только при наличии сессии (токена).
 */
class JournalTeacherApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val repo = JournalRepository(this)
        // Without a saved token, no periodic sync is scheduled at startup.
        if (repo.prefs.token.isNotBlank()) repo.schedulePeriodicSync()
    }
}
