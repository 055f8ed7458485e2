/*
 * Identifies a student by id and name, with their class id and name.
 */
package ru.lannerel.journalteacher.data

data class DiaryStudentDto(
    val id: Long,
    val name: String,
    val class_id: Long,
    val class_name: String,
)
