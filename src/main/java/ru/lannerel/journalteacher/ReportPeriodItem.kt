/*
 * Shows a report's period selector in a list item; picking a period reloads the report for the
 * same pair.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.lannerel.journalteacher.data.PeriodEntity
import ru.lannerel.journalteacher.data.ReportResponse

@Composable
internal fun LazyItemScope.ReportPeriodItem(
    response: ReportResponse,
    vm: MainViewModel,
    periods: State<List<PeriodEntity>>
) {
    // Keys are period ids as strings, so the callback parses back with toLong; the label is empty
    // without a period.
    SimpleSelector(
        "Период",
        response.period?.name.orEmpty(),
        periods.value.map { it.id.toString() to it.name },
        { id -> vm.loadReport(response.pair, id.toLong()) }
    )
}
