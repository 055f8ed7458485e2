/*
 * Bundles a token with the old and new password strings.
 */
package ru.lannerel.journalteacher.data

data class PasswordRequest(val token: String, val old: String, val new: String)
