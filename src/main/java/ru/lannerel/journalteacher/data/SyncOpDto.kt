/*
 * One sync operation carrying a string value for a student in a lesson, identified by op_id.
 */
package ru.lannerel.journalteacher.data

data class SyncOpDto(
    val op_id: String,
    val lesson_id: Long,
    val student_id: Long,
    val value: String
)
