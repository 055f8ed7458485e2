/*
 * The reply to a submission view, holding an ok flag plus a nullable submission and a nullable
 * error.
 */
package ru.lannerel.journalteacher.data

data class SubmissionViewResponse(
    val ok: Boolean,
    val submission: SubmissionDetailDto? = null,
    val error: String? = null
)
