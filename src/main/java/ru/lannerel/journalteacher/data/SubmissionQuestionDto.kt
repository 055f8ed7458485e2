/*
 * One question's entry within a submission, holding the answer given, the right answer, and the
 * points earned out of the points possible.
 */
package ru.lannerel.journalteacher.data

data class SubmissionQuestionDto(
    val number: Int,
    val question_id: Long,
    val kind: String,
    val text: String,
    val answer: String = "",
    val right: String = "",
    val got: Double = 0.0,
    val points: Double = 0.0,
    val correct: Boolean = false
)
