package ru.lannerel.journalteacher.data

/**
 * Carries an ok flag, a users list that is empty rather than null when omitted, and optional error
 * text.
 */
data class AdminUsersResponse(
    val ok: Boolean,
    val users: List<AdminUserDto> = emptyList(),
    val error: String? = null
)
