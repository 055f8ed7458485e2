package ru.lannerel.journalteacher.data

/**
 * Holds a token and a role string that is "all" unless another value is passed.
 */
data class AdminUsersRequest(
    val token: String,
    val role: String = "all"
)
