package ru.lannerel.journalteacher.data

/**
 * Every field has a default, so it can be built with no arguments; hours starts at 1.
 */
data class PlanTopicDto(
    val id: Long = 0L,
    val number: Int = 0,
    val title: String = "",
    val hours: Int = 1,

    // Сколько часов уже распределено по плану
    val allocated: Int = 0,

    val completed: Int = 0
)
