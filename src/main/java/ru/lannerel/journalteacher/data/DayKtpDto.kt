/*
 * Pairs a title with a state string, both empty by default.
 */
package ru.lannerel.journalteacher.data

data class DayKtpDto(
    val title: String = "",
    val state: String = ""
)
