/*
 * Holds the reply to a login change, with every field defaulted.
 */
package ru.lannerel.journalteacher.data

data class LoginChangeResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val login: String? = null,
)
