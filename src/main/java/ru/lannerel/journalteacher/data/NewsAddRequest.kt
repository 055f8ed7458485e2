/*
 * Carries a token with the title, body and pinned flag of a news item to add.
 */
package ru.lannerel.journalteacher.data

data class NewsAddRequest(
    val token: String,
    val title: String,
    val body: String,
    val pinned: Boolean
)
