/*
 * Describes one work by issue id, submission string and title, plus attempt counters, remaining
 * seconds, a strict-time flag and its questions. Constructor defaults give one attempt of one,
 * zero seconds, strict timing and no questions.
 */
package ru.lannerel.journalteacher.data

data class LearnerWorkDto(
    val issue_id: Long,
    val submission: String,
    val title: String,
    val subject_name: String = "",
    val attempt: Int = 1,
    val attempts: Int = 1,
    val seconds_left: Int = 0,
    val strict_time: Boolean = true,
    val questions: List<LearnerWorkQuestionDto> = emptyList()
)
