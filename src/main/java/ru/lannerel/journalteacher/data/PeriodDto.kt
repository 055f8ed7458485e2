package ru.lannerel.journalteacher.data

/** Uchebnyy period. */
data class PeriodDto(
    val id: Long,
    val name: String,
    val start: String,
    val finish: String
)
