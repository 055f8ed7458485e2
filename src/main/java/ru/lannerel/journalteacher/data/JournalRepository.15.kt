package ru.lannerel.journalteacher.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Response

class JournalRepository(
    private val context: Context,
    private val prefs: AppPrefs
) {

    suspend fun lessonFiles(lessonId: Long): LessonFilesResponse =
        call("Файлы урока", { it.ok }, { it.error }) {
            it.lessonFiles(params("lesson_id" to lessonId))
        }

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
        block: suspend (FullApi) -> Response<T>
    ): T {
        return checked(action, block(full()), ok, err)
    }

    /** Вызов полного API, ответ которого — простое подтверждение. */
    private suspend fun okCall(action: String, block: suspend (FullApi) -> Response<OkDto>) {
        call(action, { it.ok }, { it.error }, block)
    }

    private fun params(vararg pairs: Pair<String, Any?>): Map<String, Any?> =
        buildMap {
            // The token goes in first, so a caller pair with the key "token" replaces it.
            put("token", prefs.token)
            pairs.forEach { (k, v) -> put(k, v) }
        }

    /** Файл в кэш-каталоге shared с очищенным именем. Файлы старше суток вычищаются
     *  при каждом обращении. */
    fun sharedFile(name: String): File = try {
        val dir = File(context.cacheDir, "shared").apply { mkdirs() }
        // Files last modified more than 86,400,000 ms (24 hours) ago are deleted.
        dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 86_400_000L }
            ?.forEach { it.delete() }
        // Backslash, slash, colon, wildcards, quotes, angle brackets, pipe and control characters
        // become "_", and leading dots are dropped, so "../x" becomes "_x". A name left blank
        // falls back to "file".
        val clean = name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().trimStart('.')
            .take(120).ifBlank { "file" }
        File(dir, clean).also {
            // The canonical path must stay directly inside the shared directory, or the name is
            // rejected.
            require(it.canonicalPath.startsWith(dir.canonicalPath + File.separator)) { "Недопустимое имя файла" }
        }
    } catch (thrown: Throwable) {
        throw rethrow(thrown)
    }

    /** Сохраняет тело ответа в файл общего кэша. */
    private suspend fun download(action: String, response: Response<ResponseBody>, name: String): File {
        try {
            // A 401 clears saved auth before failing and is checked ahead of the general HTTP
            // error.
            if (response.code() == 401) {
                prefs.clearAuth()
                error("Нужно войти заново")
            }
            val body = response.body()
            if (!response.isSuccessful || body == null) error(httpError(action, response.code(), response.errorBody()?.string()))
            val file = sharedFile(name)
            // The blocking stream copy runs on the IO dispatcher, and both streams close even when
            // it fails.
            withContext(Dispatchers.IO) {
                body.byteStream().use { input -> file.outputStream().use { output -> input.copyTo(output) } }
            }
            return file
        } catch (thrown: Throwable) {
            throw rethrow(thrown)
        }
    }
}
