/*
 * Holds the outcome of a submission: an ok flag, plus the optional result and error, both null by
 * default.
 */
package ru.lannerel.journalteacher.data

data class LearnerWorkSubmitResponse(val ok: Boolean, val result: LearnerWorkResultDto? = null, val error: String? = null)
