/*
 * Holds one lesson's number, time, class, subject, room, teachers, change details and flags; every
 * property has a default.
 */
package ru.lannerel.journalteacher.data

data class ChangeLessonDto(
    val id: Long = 0,
    val num: Int = 0,
    val time: String = "",
    val class_name: String = "",
    val subject_name: String = "",
    val room: String = "",
    val teacher_name: String = "",
    val original_teacher: String = "",
    val change: String = "",
    val cancelled: Boolean = false,
    val reason: String = "",
    val conducted: Boolean = false,
    val candidates: List<IdName> = emptyList()
)
