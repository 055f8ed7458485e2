package ru.lannerel.journalteacher.data

/** Работа, не укомплектованная оценками класса. */
data class DayWorkDto(
    val title: String = "",
    val class_name: String = "",
    val done: Int = 0,
    val total: Int = 0,
)
