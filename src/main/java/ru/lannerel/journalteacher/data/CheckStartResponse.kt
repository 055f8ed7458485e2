/*
 * Reply to starting a check: the ok flag, job id (0 if absent) and an optional error.
 */
package ru.lannerel.journalteacher.data

data class CheckStartResponse(
    val ok: Boolean,
    val job_id: Long = 0,
    val error: String? = null
)
