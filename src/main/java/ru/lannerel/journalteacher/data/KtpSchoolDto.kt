/*
 * Groups three lists of plan rows, each an empty list by default.
 */
package ru.lannerel.journalteacher.data

data class KtpSchoolDto(
    val review: List<KtpPlanRowDto> = emptyList(),
    val all: List<KtpPlanRowDto> = emptyList(),
    val behind: List<KtpPlanRowDto> = emptyList(),
)
