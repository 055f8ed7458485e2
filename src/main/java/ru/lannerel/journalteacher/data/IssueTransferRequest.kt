package ru.lannerel.journalteacher.data

// Перепривязка к другому уроку.
data class IssueTransferRequest(
    val token: String,
    val issue_id: Long,
    val lesson_id: Long,
)
