/*
 * Carries an ok flag plus an optional dashboard and optional error text, both null unless given.
 */
package ru.lannerel.journalteacher.data

data class AdminDashboardResponse(
    val ok: Boolean,
    val dashboard: AdminDashboardDto? = null,
    val error: String? = null
)
