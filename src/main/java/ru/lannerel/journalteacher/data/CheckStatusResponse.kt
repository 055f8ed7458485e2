/*
 * Status of a check job: status text, seconds, an optional result and an optional error.
 */
package ru.lannerel.journalteacher.data

data class CheckStatusResponse(
    val ok: Boolean,
    val status: String = "",
    val seconds: Int = 0,
    val result: CheckResultDto? = null,
    val error: String? = null
)
