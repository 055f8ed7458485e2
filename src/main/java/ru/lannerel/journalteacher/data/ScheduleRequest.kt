/*
 * Carries a token and start string; days defaults to 7 and extended to true.
 */
package ru.lannerel.journalteacher.data

data class ScheduleRequest(
    val token: String,
    val start: String,
    val days: Int = 7,
    val extended: Boolean = true,
)
