/*
 * Pairs a token with the id of the news item to delete, kept as news_id.
 */
package ru.lannerel.journalteacher.data

data class NewsDeleteRequest(val token: String, val news_id: Long)
