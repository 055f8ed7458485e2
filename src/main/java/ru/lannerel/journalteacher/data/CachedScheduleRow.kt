package ru.lannerel.journalteacher.data

/**
 * No defaults and no nullable fields: every column, topic and homework included, must be supplied.
 */
data class CachedScheduleRow(
    val id: Long,
    val date: String,
    val pair: String,
    val class_id: Long,
    val class_name: String,
    val subject_id: Long,
    val subject_name: String,
    val topic: String,
    val homework: String,
)
