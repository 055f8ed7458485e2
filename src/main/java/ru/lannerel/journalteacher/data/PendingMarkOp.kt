package ru.lannerel.journalteacher.data

/**
 * Oflayn ochered operatsiyi (yacheyka otsenki po studentu).
 */
data class PendingMarkOp(
    val opId: String,
    val pairKey: String,
    val periodId: Long,
    val lessonId: Long,
    val studentId: Long,
    val value: String,
    val createdAt: Long = System.currentTimeMillis(),
    val lastError: String = ""
)
