/*
 * Holds a journal for one pair: class, subject, optional period, students, lessons and marks.
 */
package ru.lannerel.journalteacher.data

/**
 * Lists default to empty; work_marks alone defaults to null.
 */
data class JournalDto(
    val pair: String,
    val `class`: NamedDto,
    val subject: NamedDto,
    val period: PeriodDto?,
    val students: List<NamedDto> = emptyList(),
    val lessons: List<LessonDto> = emptyList(),
    val marks: List<MarkDto> = emptyList(),
    val server_time: String = "",
    val work_marks: List<WorkMarkDto>? = null,
)
