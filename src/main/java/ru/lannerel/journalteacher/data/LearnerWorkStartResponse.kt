/*
 * Holds the outcome of starting a learner work: an ok flag, plus the optional work and error, both
 * null unless given.
 */
package ru.lannerel.journalteacher.data

data class LearnerWorkStartResponse(val ok: Boolean, val work: LearnerWorkDto? = null, val error: String? = null)
