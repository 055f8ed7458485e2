/*
 * Shows a centered "Показать" label for the nearest day, formatted with fullDay when parseDate
 * succeeds and falling back to the raw string when it returns null.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

internal class LearnerNearestDayLabel(
    private val nearest: String,
) {
    @Composable
    operator fun RowScope.invoke() {
        val label = parseDate(nearest)?.let { fullDay(it) } ?: nearest
        Text("Показать $label", textAlign = TextAlign.Center)
    }
}
