/*
 * Describes an added lesson by id, date, pair, class and subject; topic and homework default to
 * empty strings.
 */
package ru.lannerel.journalteacher.data

data class LessonAddDto(
    val id: Long, val date: String, val pair: String,
    val class_name: String, val subject_name: String,
    val topic: String = "", val homework: String = ""
)
