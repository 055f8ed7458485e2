/*
 * Bundles a token, a pair string and a Long period into one immutable value.
 */
package ru.lannerel.journalteacher.data

data class JournalPullRequest(val token: String, val pair: String, val period: Long)
