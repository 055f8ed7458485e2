/*
 * Links a class to a subject under one id; both display names may be null.
 */
package ru.lannerel.journalteacher.data

data class AssignmentDto(
    val id: Long = 0,
    val class_id: Long = 0,
    val subject_id: Long = 0,
    val class_name: String? = null,
    val subject_name: String? = null,
)
