/*
 * Periods admin reply; every field has a default, so missing values become false or null.
 */
package ru.lannerel.journalteacher.data

data class PeriodsAdminResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val periods: List<PeriodRowDto>? = null,
    val year: String? = null
)
