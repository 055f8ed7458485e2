/*
 * Minimal result whose ok defaults to false and error to null.
 */
package ru.lannerel.journalteacher.data

data class OkDto(
    val ok: Boolean = false,
    val error: String? = null
)
