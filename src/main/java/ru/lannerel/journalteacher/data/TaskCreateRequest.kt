/*
 * Creates a task from a token, pair and title, where topic and grade default to empty strings.
 */
package ru.lannerel.journalteacher.data

data class TaskCreateRequest(
    val token: String,
    val pair: String,
    val title: String,
    val topic: String = "",
    val grade: String = ""
)
