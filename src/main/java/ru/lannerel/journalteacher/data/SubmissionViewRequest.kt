/*
 * The request body pairing a token with the id of the submission to view.
 */
package ru.lannerel.journalteacher.data

data class SubmissionViewRequest(
    val token: String,
    val submission_id: Long
)
