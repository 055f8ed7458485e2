/*
 * Models a reply with an ok flag, an issues list that defaults to empty, and an error text that
 * defaults to null.
 */
package ru.lannerel.journalteacher.data

data class LearnerIssuesResponse(
    val ok: Boolean,
    val issues: List<LearnerIssueDto> = emptyList(),
    val error: String? = null
)
