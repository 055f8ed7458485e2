/*
 * Carries an access token and a period number, which defaults to zero.
 */
package ru.lannerel.journalteacher.data

data class DiaryRequest(
    val token: String,
    val period: Long = 0,
)
