/*
 * Draws one report row in two parts: a weighted left column with the row's name, marks and a stats
 * line, and a right column with a 52dp tile for the final mark plus a caption. The tile's look and
 * the caption both change with whether the final mark is blank. Taps go to a click action built
 * from the row and the shared finalFor state, and they work only when the response is editable.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lannerel.journalteacher.data.ReportResponse
import ru.lannerel.journalteacher.data.ReportRowDto

internal class ReportRowSectionContent(
    private val row: ReportRowDto,
    private val response: ReportResponse,
    private val finalFor: MutableState<ReportRowDto>,
) {
    /**
     * Declared on ColumnScope, so it must be called from inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the text take all the width the tile column leaves.
            Column(Modifier.weight(1f)) {
                Text(row.name, color = ink, fontWeight = FontWeight.SemiBold)
                // Blank marks show placeholder text, and long marks are cut off after two lines.
                Text(
                    row.marks.ifBlank { "\u043e\u0442\u043c\u0435\u0442\u043e\u043a \u043d\u0435\u0442" },
                    color = ink2,
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Absences appear only when above zero, and the average only when not blank. With
                // zero absences and a blank average, only the count part is left.
                Text(
                    listOfNotNull(
                        "\u043e\u0446\u0435\u043d\u043e\u043a: ${row.count}",
                        row.absent.takeIf { it > 0 }?.let { "\u043f\u0440\u043e\u043f\u0443\u0441\u043a\u043e\u0432: $it" },
                        row.avg.takeIf { it.isNotBlank() }?.let { "\u0441\u0440. $it" },
                    ).joinToString(" \u00b7 "),
                    color = ink3,
                    fontSize = 10.sp,
                )
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                val shape = RoundedCornerShape(12.dp)
                // A blank final uses a fixed color. Otherwise markBackground derives the color
                // from the final value.
                val background = if (row.final.isBlank()) Color(0xFFF1F4F7) else markBackground(row.final)
                val border = BorderStroke(1.dp, if (row.final.isBlank()) line else Color.Transparent)
                // Keyed on row only, so a changed finalFor alone keeps the old action.
                val clickAction = remember(row) { ReportRowClickAction(row, finalFor) }

                Surface(
                    modifier = Modifier
                        .size(52.dp)
                        .clickable(enabled = response.editable, onClick = clickAction),
                    shape = shape,
                    color = background,
                    border = border,
                ) {
                    ReportRowSurfaceContent(row)
                }
                Text(
                    if (row.final.isBlank()) "\u0438\u0442\u043e\u0433?" else "\u0438\u0442\u043e\u0433",
                    color = ink3,
                    fontSize = 9.sp,
                )
            }
        }
    }
}
