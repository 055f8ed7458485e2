package ru.lannerel.journalteacher.data

/**
 * Groups a token, a target user id and a password into one request value; all three must be given.
 */
data class AdminUserPasswordRequest(
    val token: String,
    val user_id: Long,
    val password: String
)
