/*
 * Holds a work result: percent, mark, score against max_score, a late flag, left_attempts and a
 * list of LearnerWorkDetailDto rows, each zero or empty by default.
 */
package ru.lannerel.journalteacher.data

data class LearnerWorkResultDto(
    val percent: Int = 0,
    val mark: String = "",
    val score: Double = 0.0,
    val max_score: Double = 0.0,
    val late: Boolean = false,
    val left_attempts: Int = 0,
    val details: List<LearnerWorkDetailDto> = emptyList()
)
