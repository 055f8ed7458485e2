/*
 * Holds a reply with an ok flag plus an optional journal or error text, both null by default.
 */
package ru.lannerel.journalteacher.data

data class JournalResponse(
    val ok: Boolean,
    val journal: JournalDto? = null,
    val error: String? = null,
)
