package ru.lannerel.journalteacher.data

/**
 * Has the same data as PairDto in camelCase, with key in place of pair.
 */
data class PairEntity(
    val key: String,
    val classId: Long,
    val className: String,
    val subjectId: Long,
    val subjectName: String
)
