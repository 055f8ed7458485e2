/*
 * Reports one operation's outcome keyed by op_id, where duplicate defaults to false and error to
 * null.
 */
package ru.lannerel.journalteacher.data

data class SyncResultDto(
    val op_id: String,
    val ok: Boolean,
    val duplicate: Boolean = false,
    val error: String? = null
)
