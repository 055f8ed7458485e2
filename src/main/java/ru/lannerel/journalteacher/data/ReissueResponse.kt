/*
 * Reply to a reissue request; every field has a default, so a reply with only an error still
 * builds.
 */
package ru.lannerel.journalteacher.data

data class ReissueResponse(val ok: Boolean = false, val error: String? = null,
                           val issue_id: Long = 0, val students: Int = 0,
                           val targeted: Boolean = false)
