/*
 * Carries a token and a pair string together; both are required, with no defaults.
 */
package ru.lannerel.journalteacher.data

data class CheckOptionsRequest(
    val token: String,
    val pair: String
)
