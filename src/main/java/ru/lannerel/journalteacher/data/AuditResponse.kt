/*
 * Wraps one page of audit rows with a total count and action list; page and pages default to 1.
 */
package ru.lannerel.journalteacher.data

data class AuditResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val total: Int = 0,
    val page: Int = 1,
    val pages: Int = 1,
    val actions: List<String>? = null,
    val rows: List<AuditRowDto>? = null
)
