/*
 * Bundles a token, issue id, submission text and string-keyed answers whose values may be null.
 */
package ru.lannerel.journalteacher.data

data class LearnerWorkSubmitRequest(val token: String, val issue_id: Long, val submission: String, val answers: Map<String, Any?>)
