/*
 * Holds the reply for one issue's results: issue, summary, lessons and student rows; every field
 * except ok has a default.
 */
package ru.lannerel.journalteacher.data

data class IssueResultsResponse(
    val ok: Boolean,
    val issue: IssueInfoDto? = null,
    val summary: IssueSummaryDto = IssueSummaryDto(),
    val lessons: List<IssueLessonDto> = emptyList(),
    val results: List<IssueResultRowDto> = emptyList(),
    val error: String? = null,
    val work: WorkStateDto? = null,
)
