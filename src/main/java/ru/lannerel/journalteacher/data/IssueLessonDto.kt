/*
 * Value pairing an id and date, with a topic that defaults to empty.
 */
package ru.lannerel.journalteacher.data

data class IssueLessonDto(
    val id: Long,
    val date: String,
    val topic: String = "",
)
