package ru.lannerel.journalteacher.data

/**
 * Same fields as PeriodDto, but every field must be supplied; none has a default.
 */
data class PeriodEntity(
    val id: Long,
    val name: String,
    val start: String,
    val finish: String
)
