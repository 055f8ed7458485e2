/*
 * Upload result where every field has a default: ok false, file id zero.
 */
package ru.lannerel.journalteacher.data

data class FileUploadResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val file_id: Long = 0,
)
