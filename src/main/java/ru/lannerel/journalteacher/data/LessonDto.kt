/*
 * Carries one lesson's id, date string, topic and homework; homework defaults to empty.
 */
package ru.lannerel.journalteacher.data

data class LessonDto(
    val id: Long,
    val date: String,
    val topic: String,
    val homework: String = ""
)
