/*
 * Reports success with the task id and the saved and skipped counts, all defaulting to zero.
 */
package ru.lannerel.journalteacher.data

data class TaskSaveFullResponse(
    val ok: Boolean,
    val task_id: Long = 0,
    val saved: Int = 0,
    val skipped: Int = 0,
    val error: String? = null)
