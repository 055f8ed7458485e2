/*
 * Holds one timetable day: date and title texts, holiday and today flags, and its lessons.
 */
package ru.lannerel.journalteacher.data

data class TimetableDayDto(
    val date: String = "",
    val title: String = "",
    val short: String = "",
    val holiday: Boolean = false,
    val today: Boolean = false,
    val lessons: List<TimetableLessonDto> = emptyList(),
)
