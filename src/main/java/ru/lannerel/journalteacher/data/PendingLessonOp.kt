package ru.lannerel.journalteacher.data

/**
 * Oflayn ochered operatsiyasi (urok yozuvi).
 */
data class PendingLessonOp(
    val opId: String,
    val kind: String,
    val pairKey: String,
    val periodId: Long,
    val lessonId: Long,
    val date: String = "",
    val topic: String = "",
    val homework: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val lastError: String = ""
)
