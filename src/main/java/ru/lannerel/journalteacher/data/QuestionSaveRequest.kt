package ru.lannerel.journalteacher.data

/**
 * Carries no kind; kind is sent only in QuestionAddRequest.
 */
data class QuestionSaveRequest(
    val token: String,
    val question_id: Long,
    val text: String,
    val body: String,     // JSON вариантов/ключей/пар — один формат для всех типов
    val points: Int
)
