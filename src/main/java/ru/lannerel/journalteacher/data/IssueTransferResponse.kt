/*
 * Result of an issue transfer: an ok flag, four counters defaulting to zero, a message and an
 * optional error.
 */
package ru.lannerel.journalteacher.data

data class IssueTransferResponse(
    val ok: Boolean,
    val added: Int = 0,
    val appended: Int = 0,
    val already: Int = 0,
    val full: Int = 0,
    val message: String = "",
    val error: String? = null,
)
