/*
 * News item with id, title, body, created and author as plain text, and a pinned flag, none
 * defaulted.
 */
package ru.lannerel.journalteacher.data

data class NewsDto(
    val id: Long,
    val title: String,
    val body: String,
    val created: String,
    val author: String,
    val pinned: Boolean
)
