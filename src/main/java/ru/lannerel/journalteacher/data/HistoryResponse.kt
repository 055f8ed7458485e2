/*
 * Reply to HistoryRequest, carrying the change rows for a pair.
 */
package ru.lannerel.journalteacher.data

data class HistoryResponse(
    val ok: Boolean,
    val pair: String = "",
    val rows: List<HistoryRowDto> = emptyList(),
    val error: String? = null,
)
