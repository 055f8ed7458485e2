/*
 * Holds a list reply: a success flag, optional error, year, own plan rows, missing entries,
 * optional school data and review permission.
 */
package ru.lannerel.journalteacher.data

data class KtpListResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val year: String = "",
    val mine: List<KtpPlanRowDto> = emptyList(),
    val missing: List<String> = emptyList(),
    /** Пары класс×предмет без КТП */
    val missing_pairs: List<KtpMissingDto> = emptyList(),
    val school: KtpSchoolDto? = null,
    val can_review: Boolean = false,
)
