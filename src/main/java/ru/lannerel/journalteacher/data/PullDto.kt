/*
 * Carries a pair string and a period number; both are required, with no defaults.
 */
package ru.lannerel.journalteacher.data

data class PullDto(val pair: String, val period: Long)
