/*
 * Holds an ok flag, news items defaulting to an empty list, and an optional error.
 */
package ru.lannerel.journalteacher.data

data class NewsResponse(
    val ok: Boolean,
    val news: List<NewsDto> = emptyList(),
    val error: String? = null
)
