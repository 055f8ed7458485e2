/*
 * Holds one task question: its id, kind, text, body, point value and integer sort value.
 */
package ru.lannerel.journalteacher.data

data class TaskQuestionDto(
    val id: Long, val kind: String, val text: String, val body: String,
    val points: Int, val sort: Int,
)
