/*
 * Holds the login reply: only ok is required, while the token, user, school, pairs, periods and
 * error are nullable.
 */
package ru.lannerel.journalteacher.data

data class LoginResponse(
    val ok: Boolean,
    val token: String? = null,
    val user: UserDto? = null,
    val school: String? = null,
    val pairs: List<PairDto>? = null,
    val periods: List<PeriodDto>? = null,
    val error: String? = null,
)
