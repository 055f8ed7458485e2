/*
 * Only ok is required; an omitted pair, tasks or error becomes empty or null.
 */
package ru.lannerel.journalteacher.data

data class TasksResponse(
    val ok: Boolean,
    val pair: String = "",
    val tasks: List<TaskDto> = emptyList(),
    val error: String? = null
)
