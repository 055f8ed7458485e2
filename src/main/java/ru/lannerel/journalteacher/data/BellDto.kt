package ru.lannerel.journalteacher.data

/** Расписание звонков. Каждый элемент: {num,start,end}. */
data class BellDto(
    val num: Int = 0,
    val start: String = "",
    val end: String = "",
)
