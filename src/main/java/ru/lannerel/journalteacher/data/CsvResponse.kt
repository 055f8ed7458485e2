/*
 * Reply with an optional filename and text. ok defaults to false and the other fields are
 * nullable.
 */
package ru.lannerel.journalteacher.data

data class CsvResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val filename: String? = null,
    val text: String? = null
)
