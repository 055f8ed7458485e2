package ru.lannerel.journalteacher.data

/** Проверочная работа по предмету. */
data class DiaryCheckDto(
    val id: Long = 0,
    val created: String? = null,
    val grade: String? = null,
    val comment: String? = null,
    val subject_name: String? = null,
    val lesson_id: Long = 0,
)
