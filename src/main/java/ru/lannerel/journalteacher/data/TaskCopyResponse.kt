/*
 * Copy result with an ok flag, task_id defaulting to 0, and an optional error.
 */
package ru.lannerel.journalteacher.data

data class TaskCopyResponse(
    val ok: Boolean,
    val task_id: Long = 0,
    val error: String? = null
)
