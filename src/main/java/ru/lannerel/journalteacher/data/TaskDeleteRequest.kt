/*
 * Pairs a token string with the task_id of the task to delete.
 */
package ru.lannerel.journalteacher.data

data class TaskDeleteRequest(
    val token: String,
    val task_id: Long
)
