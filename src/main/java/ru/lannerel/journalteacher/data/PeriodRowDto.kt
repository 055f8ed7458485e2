package ru.lannerel.journalteacher.data

/** Stroka uchebnogo perioda dlya administrirovaniya. */
data class PeriodRowDto(
    val id: Long = 0,
    val name: String? = null,
    val start: String? = null,
    val finish: String? = null,
    val lessons: Int = 0,
    val current: Boolean = false
)
