package ru.lannerel.journalteacher.data

/** Оценка ученика за работу. */
data class WorkMarkDto(
    val lesson_id: Long = 0,
    val student_id: Long = 0,
    val value: String? = null,
    val title: String? = null,
    val date: String? = null
)
