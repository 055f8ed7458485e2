package ru.lannerel.journalteacher.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class JournalRepository(private val context: Context, private val prefs: AppPrefs) {

    /** Загрузить учительский файл к уроку. Возвращает созданный file_id. */
    suspend fun uploadLessonFile(lessonId: Long, uri: Uri): Long {
        val resolver = context.contentResolver
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        var fileName = "file"
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) fileName = cursor.getString(0) ?: fileName
            }
        // An extension is added only when the name has none, e.g. "scan" with image/jpeg becomes
        // "scan.jpg".
        if (!fileName.contains('.')) {
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
            if (!ext.isNullOrBlank()) fileName += ".$ext"
        }
        // The content is copied to a cache file first, so the request body is a File whose length
        // is known.
        val tmp = File.createTempFile("upload-", ".bin", context.cacheDir)
        try {
            resolver.openInputStream(uri)?.use { input ->
                tmp.outputStream().use { output -> input.copyTo(output) }
            } ?: error("Не удалось открыть файл")
            // The size is checked only after the full copy. The limit is 15 × 1024 × 1024 =
            // 15,728,640 bytes.
            if (tmp.length() > 15L * 1024 * 1024) {
                error("Файл больше 15 МБ — прикрепить нельзя")
            }
            val part = MultipartBody.Part.createFormData(
                "file", fileName, tmp.asRequestBody(mime.toMediaTypeOrNull())
            )
            val response = full().uploadLessonFile(
                part,
                lessonId.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                prefs.token.toRequestBody("text/plain".toMediaTypeOrNull())
            )
            return checked("Загрузка файла", response, { it.ok }, { it.error }).file_id
        } finally {
            // Runs on every exit, including the size error and failed requests, so the cache copy
            // never outlives the call.
            tmp.delete()
        }
    }

    /** Скачать файл урока. */
    suspend fun downloadLessonFile(fileId: Long, name: String): File =
        download("Скачивание файла", full().fileGet(b("file_id" to fileId)), name)

    /** Удалить учительский файл урока. */
    suspend fun deleteLessonFile(fileId: Long) =
        okCall("Удаление файла") { it.fileDelete(b("file_id" to fileId)) }

    // ---------- Дневник ----------
    suspend fun diaryExtra(): DiaryExtraResponse =
        call("Дневник", { it.ok }, { it.error }) { it.diaryExtra(b()) }

    // ---------- Проверка работ запросом ----------
    suspend fun checkList(): CheckListResponse =
        call("Проверенные работы", { it.ok }, { it.error }) { it.checkList(b()) }

    suspend fun checkView(id: Long): CheckFullDto =
        call("Проверенная работа", { it.ok && it.check != null }, { it.error }) {
            it.checkView(b("check_id" to id))
        }.check!!
}
