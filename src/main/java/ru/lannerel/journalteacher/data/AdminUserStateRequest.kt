package ru.lannerel.journalteacher.data

/**
 * Groups a token, a target user id and an active flag into one request value, with no defaults.
 */
data class AdminUserStateRequest(
    val token: String,
    val user_id: Long,
    val active: Boolean
)
