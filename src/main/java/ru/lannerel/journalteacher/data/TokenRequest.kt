/*
 * A request body that carries a token.
 */
package ru.lannerel.journalteacher.data

data class TokenRequest(val token: String)
