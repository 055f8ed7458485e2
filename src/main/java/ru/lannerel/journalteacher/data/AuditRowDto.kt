/*
 * Holds one audit row: a numeric id plus nullable ts, who, ip, action and detail strings.
 */
package ru.lannerel.journalteacher.data

data class AuditRowDto(
    val id: Long = 0,
    val ts: String? = null,
    val who: String? = null,
    val ip: String? = null,
    val action: String? = null,
    val detail: String? = null
)
