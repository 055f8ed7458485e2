package ru.lannerel.journalteacher.data

/** Один урок в дневнике. */
data class DiaryLessonDto(
    val lesson_id: Long,
    val date: String,
    val subject_id: Long,
    val subject_name: String,
    val topic: String = "",
    val homework: String = "",
    val individual_homework: String = "",
    val mark: String = "",
    val num: Int? = null,
    val time: String? = null,
    val room: String? = null,
    val state: String? = null,
    val change: String? = null,
)
