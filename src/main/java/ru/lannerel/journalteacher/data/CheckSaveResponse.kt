/*
 * Result of saving a check: the ok flag, check id, grade, comment and an optional error.
 */
package ru.lannerel.journalteacher.data

data class CheckSaveResponse(
    val ok: Boolean,
    val check_id: Long = 0,
    val grade: String = "",
    val comment: String = "",
    val error: String? = null
)
