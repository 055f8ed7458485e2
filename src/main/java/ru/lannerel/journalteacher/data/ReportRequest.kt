/*
 * Request for a report: a token, a pair and a period that defaults to 0.
 */
package ru.lannerel.journalteacher.data

data class ReportRequest(val token: String, val pair: String, val period: Long = 0)
