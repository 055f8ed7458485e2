/*
 * Reports an issue result: an ok flag, error text, and issued and student counts.
 */
package ru.lannerel.journalteacher.data

data class VariantIssueResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val issued: Int = 0,
    val students: Int = 0
)
