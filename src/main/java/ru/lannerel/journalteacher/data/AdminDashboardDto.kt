/*
 * Groups permissions, counts, period, class summaries and audit entries; each field has a default,
 * so AdminDashboardDto() is empty.
 */
package ru.lannerel.journalteacher.data

data class AdminDashboardDto(
    val perms: List<String> = emptyList(),
    val counts: AdminCountsDto = AdminCountsDto(),
    val period: PeriodDto? = null,
    val classes: List<AdminClassSummaryDto> = emptyList(),
    val audit: List<AdminAuditDto> = emptyList(),
)
