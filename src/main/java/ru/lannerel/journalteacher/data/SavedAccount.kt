/*
 * Immutable record of a stored account's identity, token and school, plus selection and last-use
 * fields that have defaults.
 */
package ru.lannerel.journalteacher.data

data class SavedAccount(
    val userId: Long,
    val login: String,
    val name: String,
    val role: String,
    val token: String,
    val school: String,
    val selectedPair: String = "",
    val selectedPeriod: Long = 0,
    val selectedLesson: Long = 0,
    val lastUsed: Long = 0,
)
