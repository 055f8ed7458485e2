/*
 * Carries a success flag with either an optional task detail or an optional error message.
 */
package ru.lannerel.journalteacher.data

data class TaskGetResponse(
    val ok: Boolean,
    val task: TaskDetailDto? = null,
    val error: String? = null,
)
