/*
 * Carries a week's timetable result: an ok flag with optional error text, class and teacher ids,
 * bells, days, and nullable options.
 */
package ru.lannerel.journalteacher.data

data class TimetableResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val week: String = "",
    val title: String = "",
    val published: Boolean = false,
    val class_id: Long = 0,
    val teacher_id: Long = 0,
    val bells: List<BellDto> = emptyList(),
    val days: List<TimetableDayDto> = emptyList(),
    val options: TimetableOptionsDto? = null,
)
