/*
 * Pairs an ok flag with question_id, which defaults to zero, and an optional error.
 */
package ru.lannerel.journalteacher.data

data class QuestionAddResponse(
    val ok: Boolean,
    val question_id: Long = 0,
    val error: String? = null
)
