package ru.lannerel.journalteacher

import android.app.Application
import androidx.work.Configuration

import ru.lannerel.journalteacher.data.JournalRepository

/**
 * Фоновая синхронизация запускается только при наличии сессии (токена).
 */
class JournalTeacherApp : Application(), Configuration.Provider {
    // WorkManager starts on first use with this configuration.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        val repo = JournalRepository(this)
        // Without a saved token, no periodic sync is scheduled at startup.
        if (repo.prefs.token.isNotBlank()) repo.schedulePeriodicSync()
    }
}
