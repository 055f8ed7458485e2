package ru.lannerel.journalteacher.data

// ===== Удаление урока (занятия) целиком =====

data class LessonDeleteResponse(
    val ok: Boolean,
    val deleted: Boolean = false,
    val marks_deleted: Int = 0,
    val error: String? = null
)
