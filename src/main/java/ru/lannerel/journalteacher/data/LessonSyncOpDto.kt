/*
 * Describes one queued lesson change for syncing, naming its operation id, kind, pair, period and
 * lesson, with date, topic and homework defaulting to empty strings.
 */
package ru.lannerel.journalteacher.data

data class LessonSyncOpDto(
    val op_id: String,
    val kind: String,
    val pair: String,
    val period: Long,
    val lesson_id: Long,
    val date: String = "",
    val topic: String = "",
    val homework: String = "",
)
