/*
 * Result holding issues, which default to an empty list, plus a nullable error.
 */
package ru.lannerel.journalteacher.data

data class IssuesResponse(
    val ok: Boolean,
    val issues: List<IssueDto> = emptyList(),
    val error: String? = null,
)
