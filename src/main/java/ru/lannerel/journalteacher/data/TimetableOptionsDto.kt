package ru.lannerel.journalteacher.data

/** Списки классов и учителей. */
data class TimetableOptionsDto(
    val classes: List<IdName> = emptyList(),
    val teachers: List<IdName> = emptyList(),
)
