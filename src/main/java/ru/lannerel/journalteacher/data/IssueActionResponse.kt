/*
 * Holds a required ok flag; the other fields fall back to zero, false or null when not given.
 */
package ru.lannerel.journalteacher.data

data class IssueActionResponse(
    val ok: Boolean,
    val issue_id: Long = 0,
    val revoked: Boolean = false,
    val submissions_deleted: Int = 0,
    val error: String? = null,
)
