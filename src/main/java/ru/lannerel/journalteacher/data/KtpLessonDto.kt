/*
 * One lesson's date, short and state strings, each defaulting to empty.
 */
package ru.lannerel.journalteacher.data

data class KtpLessonDto(
    val date: String = "",
    val short: String = "",
    val state: String = "",
)
