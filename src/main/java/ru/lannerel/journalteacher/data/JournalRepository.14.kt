package ru.lannerel.journalteacher.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// Talks to the school service: the KTP topic, KTP file import, commit and distribution,
// and the list of changes.
class JournalRepository(private val context: Context) {
    suspend fun ktpTopic(
        planId: Long,
        revision: Long,
        action: String,
        topicId: Long,
        number: Int,
        title: String?,
        hours: Int,
    ) {
        school(
            action = "Тема КТП",
            ok = { it.ok },
            err = { it.error },
        ) {
            ktpTopic(
                buildParams(
                    "plan_id" to planId,
                    "revision" to revision,
                    "action" to action,
                    "topic_id" to topicId,
                    "number" to number,
                    "title" to title,
                    "hours" to hours,
                )
            )
        }
    }

    @Throws(IOException::class)
    suspend fun ktpImport(
        planId: Long,
        revision: Long,
        uri: Uri,
    ): KtpImportResponse {
        val resolver = context.contentResolver
        // Falls back to a generic binary type when the provider reports none.
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        var displayName = "ktp"
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // A null display name keeps the "ktp" default.
                displayName = cursor.getString(0) ?: displayName
            }
        }
        // A name that already has a dot is sent unchanged. Otherwise an extension for the MIME
        // type is appended, and the name stays bare if none is known.
        if ('.' !in displayName) {
            MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mime)
                ?.takeIf { it.isNotBlank() }
                ?.let { displayName += ".$it" }
        }

        val temp = File.createTempFile("ktp-", ".bin", context.cacheDir)
        try {
            // Copy the picked document into the cache file; null when it cannot be opened
            withContext(Dispatchers.IO) {
                resolver.openInputStream(uri)?.use { input ->
                    temp.outputStream().use { output -> input.copyTo(output) }
                }
            } ?: error("Не удалось открыть файл")
            // The limit is 5 × 1024 × 1024 = 5,242,880 bytes. It is checked only after the whole
            // document is copied, so a larger file is still written to the cache first.
            if (temp.length() > 5L * 1024L * 1024L) error("Файл больше 5 МБ")
            val part = MultipartBody.Part.createFormData(
                "file",
                displayName,
                temp.asRequestBody(mime.toMediaTypeOrNull()),
            )
            val plain = "text/plain".toMediaTypeOrNull()
            return school(
                action = "Файл КТП",
                ok = { it.ok },
                err = { it.error },
            ) {
                // The plan id and revision go as text/plain form parts beside the file.
                ktpImport(part, planId.toString().toRequestBody(plain), revision.toString().toRequestBody(plain))
            }
        } finally {
            // Runs whether the upload succeeds or throws. The request body reads from this file,
            // so it is deleted only after school returns.
            temp.delete()
        }
    }

    /**
     * Returns the added count; replace is false unless asked.
     */
    suspend fun ktpImportCommit(importToken: String, replace: Boolean = false): Int {
        return school(
            action = "Файл КТП",
            ok = { it.ok },
            err = { it.error },
        ) {
            ktpImportCommit(
                buildParams(
                    "import_token" to importToken,
                    "replace" to replace,
                )
            )
        }.added
    }

    suspend fun ktpDistribute(planId: Long, redo: Boolean): Int {
        return school(
            action = "Расстановка тем",
            ok = { it.ok },
            err = { it.error },
        ) {
            ktpDistribute(
                buildParams(
                    "plan_id" to planId,
                    "redo" to redo,
                )
            )
        }.count
    }

    suspend fun changes(date: String): ChangesResponse {
        return school(
            action = "Замены",
            ok = { it.ok },
            err = { it.error },
        ) {
            changes(buildParams("date" to date))
        }
    }
}
