/*
 * Pairs a token with the numeric id of one job.
 */
package ru.lannerel.journalteacher.data

data class AiJobRequest(val token: String, val job_id: Long)
