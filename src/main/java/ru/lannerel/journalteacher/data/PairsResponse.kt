/*
 * Holds an ok flag, pairs and periods (both empty by default), and optional school and error.
 */
package ru.lannerel.journalteacher.data

data class PairsResponse(
    val ok: Boolean,
    val pairs: List<PairDto> = emptyList(),
    val periods: List<PeriodDto> = emptyList(),
    val school: String? = null,
    val error: String? = null
)
