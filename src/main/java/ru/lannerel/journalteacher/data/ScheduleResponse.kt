/*
 * Schedule reply: an ok flag, start and finish text, and lessons (all defaulting to empty), plus
 * an optional error.
 */
package ru.lannerel.journalteacher.data

data class ScheduleResponse(
    val ok: Boolean,
    val start: String = "",
    val finish: String = "",
    val lessons: List<ScheduleLessonDto> = emptyList(),
    val error: String? = null
)
