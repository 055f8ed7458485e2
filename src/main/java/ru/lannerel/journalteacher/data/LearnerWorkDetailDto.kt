/*
 * Holds one detail row: question text, two numeric scores (got and points) and a right-answer
 * string, each with an empty or zero default.
 */
package ru.lannerel.journalteacher.data

data class LearnerWorkDetailDto(
    val question: String = "",
    val got: Double = 0.0,
    val points: Double = 0.0,
    val right: String = ""
)
