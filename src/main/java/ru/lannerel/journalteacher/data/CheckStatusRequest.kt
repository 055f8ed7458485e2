/*
 * Request that pairs a token with the job id whose check status is wanted.
 */
package ru.lannerel.journalteacher.data

data class CheckStatusRequest(val token: String, val job_id: Long)
