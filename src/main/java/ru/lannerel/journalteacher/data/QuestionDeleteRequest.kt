/*
 * Holds a token and a question_id; both are required, with no default values.
 */
package ru.lannerel.journalteacher.data

data class QuestionDeleteRequest(
    val token: String,
    val question_id: Long
)
