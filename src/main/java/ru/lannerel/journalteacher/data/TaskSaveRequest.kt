/*
 * Bundles a token with a task id and the task's title, topic and grade.
 */
package ru.lannerel.journalteacher.data

data class TaskSaveRequest(
    val token: String,
    val task_id: Long,
    val title: String,
    val topic: String,
    val grade: String
)
