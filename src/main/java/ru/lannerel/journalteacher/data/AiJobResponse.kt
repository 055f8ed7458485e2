/*
 * Wraps a required ok flag with an optional job and optional error text.
 */
package ru.lannerel.journalteacher.data

data class AiJobResponse(
    val ok: Boolean,
    val job: AiJobDto? = null,
    val error: String? = null
)
