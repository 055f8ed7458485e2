/*
 * Reply to a save request, carrying the subject and period ids, which default to 0.
 */
package ru.lannerel.journalteacher.data

data class SaveIdResponse(val ok: Boolean = false, val error: String? = null,
                          val subject_id: Long = 0, val period_id: Long = 0)
