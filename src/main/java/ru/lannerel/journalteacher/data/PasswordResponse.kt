/*
 * Result with ok, a relogin flag defaulting to false, and an optional error.
 */
package ru.lannerel.journalteacher.data

data class PasswordResponse(val ok: Boolean, val relogin: Boolean = false, val error: String? = null)
