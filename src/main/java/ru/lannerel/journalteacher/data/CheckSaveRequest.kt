/*
 * Carries a grade and comment for the job given by job_id, together with a token.
 */
package ru.lannerel.journalteacher.data

data class CheckSaveRequest(
    val token: String,
    val job_id: Long,
    val grade: String,
    val comment: String
)
