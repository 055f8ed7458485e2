/*
 * Result of starting a job; unlike JobIdResponse, ok has no default.
 */
package ru.lannerel.journalteacher.data

data class JobStartResponse(
    val ok: Boolean,
    val job_id: Long = 0,
    val error: String? = null,
)
