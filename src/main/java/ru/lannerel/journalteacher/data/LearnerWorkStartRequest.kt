/*
 * Pairs a token string with an issue_id; neither field has a default, so both must be supplied.
 */
package ru.lannerel.journalteacher.data

data class LearnerWorkStartRequest(
    val token: String,
    val issue_id: Long
)
