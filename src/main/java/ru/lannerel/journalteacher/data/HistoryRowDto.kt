/*
 * One history entry: when, by whom, which action, with details.
 */
package ru.lannerel.journalteacher.data

data class HistoryRowDto(
    val id: Long,
    val ts: String,
    val who: String,
    val action: String,
    val detail: String,
)
