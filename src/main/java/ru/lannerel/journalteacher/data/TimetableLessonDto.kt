/*
 * Describes one lesson slot; with no arguments it gets number 0, empty texts and both flags false.
 */
package ru.lannerel.journalteacher.data

data class TimetableLessonDto(
    val num: Int = 0,
    val time: String = "",
    val subject_name: String = "",
    val class_name: String = "",
    val teacher_name: String = "",
    val room: String = "",
    val change: String = "",
    val cancelled: Boolean = false,
    val mine: Boolean = false,
)
