/*
 * Request with a token and a pair that defaults to empty.
 */
package ru.lannerel.journalteacher.data

data class IssuesRequest(
    val token: String,
    val pair: String = "",
)
