/*
 * Wraps a TaskFullDto with an ok flag, and both task and error default to null.
 */
package ru.lannerel.journalteacher.data

data class TaskFullResponse(
    val ok: Boolean,
    val task: TaskFullDto? = null,
    val error: String? = null
)
