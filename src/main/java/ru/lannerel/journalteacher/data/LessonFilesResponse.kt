package ru.lannerel.journalteacher.data

// ===== Файлы урока =====

data class LessonFilesResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val files: List<LessonFileDto>? = null,
    val editable: Boolean = false,
    val limit: Int = 12,
    val max_mb: Int = 15
)
