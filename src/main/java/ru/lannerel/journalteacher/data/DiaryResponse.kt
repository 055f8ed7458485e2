/*
 * Holds a diary reply: student, current period, period list, lessons and final marks.
 */
package ru.lannerel.journalteacher.data

data class DiaryResponse(
    val ok: Boolean,
    val student: DiaryStudentDto? = null,
    val period: PeriodDto? = null,
    val periods: List<PeriodDto> = emptyList(),
    val lessons: List<DiaryLessonDto> = emptyList(),
    val finals: List<FinalMarkDto> = emptyList(),
    val error: String? = null,
)
