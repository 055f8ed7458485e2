package ru.lannerel.journalteacher.data

/**
 * Holds the same mark fields as MarkDto, plus a pairKey.
 */
data class MarkEntity(
    val pairKey: String,
    val lessonId: Long,
    val studentId: Long,
    val value: String,
)
