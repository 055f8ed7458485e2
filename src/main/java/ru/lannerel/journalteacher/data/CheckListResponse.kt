/*
 * Holds an ok flag, optional error text and optional check rows, defaulting to false or null.
 */
package ru.lannerel.journalteacher.data

data class CheckListResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val checks: List<CheckRowDto>? = null
)
