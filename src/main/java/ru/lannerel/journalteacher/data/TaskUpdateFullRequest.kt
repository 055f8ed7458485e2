/*
 * Holds the same fields as the save request, plus the task's full question list.
 */
package ru.lannerel.journalteacher.data

data class TaskUpdateFullRequest(
    val token: String,
    val task_id: Long,
    val title: String,
    val topic: String,
    val grade: String,
    val questions: List<QItemDto>
)
