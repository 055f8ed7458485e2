/*
 * Holds one class with its teacher's user id and student and lesson counts.
 */
package ru.lannerel.journalteacher.data

data class AdminClassDto(
    val id: Long,
    val name: String,
    val teacher_user_id: Long = 0,
    val students: Int = 0,
    val lessons: Int = 0,
)
