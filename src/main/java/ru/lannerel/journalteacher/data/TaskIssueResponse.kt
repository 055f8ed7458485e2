/*
 * Reports success with the issue id, title and pair, which default to zero and empty strings.
 */
package ru.lannerel.journalteacher.data

data class TaskIssueResponse(
    val ok: Boolean,
    val issue_id: Long = 0,
    val title: String = "",
    val pair: String = "",
    val error: String? = null
)
