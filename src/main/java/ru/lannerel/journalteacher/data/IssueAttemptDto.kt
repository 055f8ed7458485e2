/*
 * Describes one attempt by its id; every other field has a default of zero, false or an empty
 * string, so only the id must be given.
 */
package ru.lannerel.journalteacher.data

data class IssueAttemptDto(
    val id: Long,
    val attempt: Int = 0,
    val percent: Int = 0,
    val score: Double = 0.0,
    val max_score: Double = 0.0,
    val mark: String = "",
    val duration: String = "",
    val late: Boolean = false,
)
