/*
 * Carries a token together with the id of a single issue.
 */
package ru.lannerel.journalteacher.data

data class IssueActionRequest(
    val token: String,
    val issue_id: Long,
)
