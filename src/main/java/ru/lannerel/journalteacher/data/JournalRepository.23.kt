package ru.lannerel.journalteacher.data

import android.content.Context
import android.net.Uri
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import ru.lannerel.journalteacher.SyncWorker

class JournalRepository(
    private val context: Context,
    private val prefs: AppPrefs,
    private val dao: JournalDao,
) {

    suspend fun loadCheckOptions(pair: String): CheckOptionsResponse {
        val r = api().checkOptions(CheckOptionsRequest(prefs.token, pair))
        val body = r.body()
        // This is checked before the success test, so a 401 always clears the stored auth,
        // whatever the body holds.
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
        // An unknown type falls back to JPEG. The type also picks the temp file extension; for
        // example, image/heif gives ".heic".
        val mime = resolver.getType(photoUri) ?: "image/jpeg"
        val ext = when (mime) {
            "image/png" -> ".png"
            "image/webp" -> ".webp"
            "image/heic", "image/heif" -> ".heic"
            else -> ".jpg"
        }
        // The photo comes as a content Uri, so it is copied into the cache to give the multipart
        // body a File whose extension matches its type.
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
            // A job id of 0 counts as failure even when ok is true, because the returned id is
            // what later status and save calls use.
            if (!r.isSuccessful || body == null || !body.ok || body.job_id == 0L) {
                error(body?.error ?: httpError("Проверка фотографии", r.code(), r.errorBody()?.string()))
            }
            return body.job_id
        } finally {
            // Runs after the upload has finished or failed, so the cached copy never outlives the
            // call. Deleting it earlier would break the request body, which reads the file while
            // sending.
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
     * Both pairs and periods must be cached. If either list is empty, this returns false.
     */
    suspend fun hasOfflineJournalData(): Boolean = dao.allPairs().isNotEmpty() && dao.allPeriods().isNotEmpty()

    fun enqueueSync() {
        val work = OneTimeWorkRequestBuilder<SyncWorker>()
            .setInputData(workDataOf("preload" to false))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // APPEND_OR_REPLACE queues this run after a pending sync instead of dropping it. A failed
        // or cancelled chain is replaced.
        WorkManager.getInstance(context).enqueueUniqueWork("journal-sync-now", ExistingWorkPolicy.APPEND_OR_REPLACE, work)
    }

    private fun cancelSyncWorkers() {
        WorkManager.getInstance(context).cancelUniqueWork("journal-sync-now")
        WorkManager.getInstance(context).cancelUniqueWork("journal-periodic-sync")
    }

    fun schedulePeriodicSync() {
        val work = PeriodicWorkRequestBuilder<SyncWorker>(2, TimeUnit.HOURS)
            .setInputData(workDataOf("preload" to true))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // UPDATE keeps an existing periodic schedule and only refreshes its request, so calling
        // this again does not restart the two-hour interval.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("journal-periodic-sync", ExistingPeriodicWorkPolicy.UPDATE, work)
    }

}
