/*
 * One entry with a date, number and title. Every field defaults to zero or empty.
 */
package ru.lannerel.journalteacher.data

data class DayGapDto(
    val id: Long = 0,
    val date: String = "",
    val num: Int = 0,
    val title: String = ""
)
