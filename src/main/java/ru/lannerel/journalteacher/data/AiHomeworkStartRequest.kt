/*
 * Bundles a token, a lesson id, wish text and a mode string into one immutable value.
 */
package ru.lannerel.journalteacher.data

data class AiHomeworkStartRequest(
    val token: String,
    val lesson_id: Long,
    val wish: String,
    val mode: String
)
