/*
 * Holds one mark value for a student in a lesson.
 */
package ru.lannerel.journalteacher.data

data class MarkDto(
    val lesson_id: Long,
    val student_id: Long,
    val value: String,
)
