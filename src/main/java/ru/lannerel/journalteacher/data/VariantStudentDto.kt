/*
 * Pairs a student's id and name with a task_id, defaulting to zero or null.
 */
package ru.lannerel.journalteacher.data

data class VariantStudentDto(
    val id: Long = 0,
    val name: String? = null,
    val task_id: Long = 0
)
