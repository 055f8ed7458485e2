package ru.lannerel.journalteacher.data

/** Качество учёта по школе на дату. */
data class DaySchoolDto(
    val total: Int = 0,
    val cancelled: Int = 0,
    val replaced: Int = 0,
    val review: Int = 0,
    val lagging: List<NamedCountDto> = emptyList(),
    val sparse: List<NamedCountDto> = emptyList(),
    val sparse_total: Int = 0,
    val period_name: String = "",
)
