/*
 * Report reply: only ok has no default, so a failure reply can carry just ok and error while rows
 * stays empty and period stays null.
 */
package ru.lannerel.journalteacher.data

data class ReportResponse(
    val ok: Boolean,
    val pair: String = "",
    val editable: Boolean = false,
    val class_name: String = "",
    val subject_name: String = "",
    val subject_id: Long = 0,
    val period: PeriodDto? = null,
    val lessons: Int = 0,
    val class_avg: String = "",
    val rows: List<ReportRowDto> = emptyList(),
    val error: String? = null,
)
