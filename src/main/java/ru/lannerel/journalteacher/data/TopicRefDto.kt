/*
 * Points to a topic by id, number and title, defaulting to zero or empty.
 */
package ru.lannerel.journalteacher.data

data class TopicRefDto(
    val id: Long = 0,
    val number: Int = 0,
    val title: String = "",
)
