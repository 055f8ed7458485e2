/*
 * Renders a class summary row inside a Column, with the name and homeroom teacher on the left and
 * the student and lesson counts right-aligned beside them.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.lannerel.journalteacher.data.AdminClassSummaryDto

@Composable
internal fun ColumnScope.AdminClassSummaryCard(classSummary: AdminClassSummaryDto) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the left column all leftover width, which pushes the counts to the right
        // edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(classSummary.name, color = ink, fontWeight = FontWeight.Bold)
            // A blank teacher shows a placeholder saying that none is assigned.
            Text(classSummary.teacher.ifBlank { "Классный руководитель не назначен" }, color = ink3, fontSize = 11.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            // Counts are shown as raw numbers followed by fixed suffixes.
            Text("${classSummary.students} уч.", color = deep3, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text("${classSummary.lessons} уроков", color = ink3, fontSize = 10.sp)
        }
    }
}
