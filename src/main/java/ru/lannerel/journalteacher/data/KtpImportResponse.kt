/*
 * Holds an import result: a success flag, optional error text, a token string, parsed rows and
 * integer counters.
 */
package ru.lannerel.journalteacher.data

data class KtpImportResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val import_token: String = "",
    val rows: List<KtpImportRowDto> = emptyList(),
    val topics: Int = 0,
    val hours: Int = 0,
    val bad: Int = 0,
    val existing: Int = 0,
    val conflicts: Int = 0,
)
