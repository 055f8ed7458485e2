/*
 * Fetches the report's CSV file, passing period id 0 when no period is set.
 */
package ru.lannerel.journalteacher

import java.io.File
import ru.lannerel.journalteacher.data.ReportResponse

internal suspend fun loadReportCsv(
    vm: MainViewModel,
    r: ReportResponse
): File = vm.repo.reportCsv(r.pair, r.period?.id ?: 0L)
