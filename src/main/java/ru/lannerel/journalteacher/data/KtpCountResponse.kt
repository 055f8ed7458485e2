/*
 * Holds an ok flag, optional error text and two counts, count and added, defaulting to false, null
 * and zero.
 */
package ru.lannerel.journalteacher.data

data class KtpCountResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val count: Int = 0,
    val added: Int = 0,
)
