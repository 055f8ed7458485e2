package ru.lannerel.journalteacher.data

import android.content.Context
import androidx.room.withTransaction
import java.io.File
import kotlin.io.deleteRecursively

class JournalRepository(
    private val context: Context,
    private val db: JournalDatabase,
    val dao: JournalDao,
) {

    fun clearSharedFiles() {
        // Best effort: file errors are swallowed, and a null listing skips prefix deletion.
        runCatching {
            listOf("shared", "camera").forEach { File(context.cacheDir, it).deleteRecursively() }
            context.cacheDir.listFiles()
                ?.filter { file -> listOf("upload-", "ktp-", "journal-work-").any { file.name.startsWith(it) } }
                ?.forEach(File::delete)
        }
    }

    suspend fun clearLocalData() {
        // Cleared in one transaction, so a failing clear rolls back all of them.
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

}
