/*
 * Holds a task-creation result, with task_id defaulting to 0, pair to an empty string and error to
 * null.
 */
package ru.lannerel.journalteacher.data

data class TaskCreateResponse(
    val ok: Boolean,
    val task_id: Long = 0,
    val pair: String = "",
    val error: String? = null
)
