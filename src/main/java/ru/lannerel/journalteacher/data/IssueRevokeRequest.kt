package ru.lannerel.journalteacher.data

// Отзыв/возврат задания.
data class IssueRevokeRequest(
    val token: String,
    val issue_id: Long,
    val revoked: Boolean,
)
