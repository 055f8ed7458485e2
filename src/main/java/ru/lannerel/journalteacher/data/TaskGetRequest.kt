/*
 * Pairs a token string with the task_id of the task to fetch.
 */
package ru.lannerel.journalteacher.data

data class TaskGetRequest(
    val token: String,
    val task_id: Long
)
