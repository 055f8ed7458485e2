/*
 * Returns a success flag with an optional kind and question list, or an optional error.
 */
package ru.lannerel.journalteacher.data

data class TaskParseResponse(
    val ok: Boolean,
    val kind: String? = null,
    val questions: List<QItemDto>? = null,
    val error: String? = null,
)
