/*
 * Name with count and total integers; every field has a default, so no arguments are needed.
 */
package ru.lannerel.journalteacher.data

data class NamedCountDto(
    val name: String = "",
    val count: Int = 0,
    val total: Int = 0
)
