package ru.lannerel.journalteacher.data

/** Итоговая отметка по предмету. */
data class FinalMarkDto(
    val subject_id: Long,
    val subject_name: String,
    val value: String = "",
)
