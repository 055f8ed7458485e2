/*
 * Pairs an id with a name; CheckOptionsResponse lists its students as these.
 */
package ru.lannerel.journalteacher.data

data class CheckOptionDto(
    val id: Long,
    val name: String
)
