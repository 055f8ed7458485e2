/*
 * Wraps one optional plan with an ok flag and nullable error text.
 */
package ru.lannerel.journalteacher.data

data class KtpPlanResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val plan: KtpPlanDto? = null
)
