/*
 * Holds an ok flag, optional error text and a plan_id, defaulting to false, null and zero.
 */
package ru.lannerel.journalteacher.data

data class KtpCreateResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val plan_id: Long = 0,
)
