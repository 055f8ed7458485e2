/*
 * One submission's full result, covering the student, the task, the timing, the score and the
 * per-question details; every field from attempt onward has a default.
 */
package ru.lannerel.journalteacher.data

data class SubmissionDetailDto(
    val id: Long,
    val issue_id: Long,
    val student_id: Long,
    val student_name: String,
    val task_title: String,
    val attempt: Int = 1,
    val started: String = "",
    val finished: String = "",
    val score: Double = 0.0,
    val max_score: Double = 0.0,
    val percent: Int = 0,
    val mark: String = "",
    val late: Boolean = false,
    val leaves: Int = 0,
    val away_seconds: Int = 0,
    val duration: String = "",
    val details: List<SubmissionQuestionDto> = emptyList()
)
