/*
 * Result carrying a job id; every field has a default, with job_id zero.
 */
package ru.lannerel.journalteacher.data

data class JobIdResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val job_id: Long = 0L,
)
