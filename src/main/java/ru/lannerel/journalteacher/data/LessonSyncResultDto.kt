/*
 * Reports the outcome of one sync operation, tied back by op_id, with ids defaulting to 0 and
 * error to null.
 */
package ru.lannerel.journalteacher.data

data class LessonSyncResultDto(
    val op_id: String,
    val ok: Boolean,
    val kind: String = "",
    val local_lesson_id: Long = 0,
    val lesson_id: Long = 0,
    val duplicate: Boolean = false,
    val error: String? = null,
)
