/*
 * One audit entry: only id is required, and the text fields default to empty strings.
 */
package ru.lannerel.journalteacher.data

data class AdminAuditDto(val id: Long, val ts: String = "", val who: String = "",
                         val action: String = "", val detail: String = "")
