/*
 * Carries the token and the issue id for requesting one issue's results.
 */
package ru.lannerel.journalteacher.data

data class IssueResultsRequest(
    val token: String,
    val issue_id: Long,
)
