/*
 * Renders one student's result row for an issue, choosing between two layouts by dto.done in both
 * the left text column and the right-hand side. A completed row shows the score summary, an
 * optional coloured risk line, percent, mark and journal tick, plus one chip per attempt when
 * there are several. A row that is not done shows only a status line and a dash. The only click
 * handling is on the attempt chips, which pass the attempt id to onOpenSubmission.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lannerel.journalteacher.data.IssueResultRowDto

@Composable
internal fun IssueResultRowContent(dto: IssueResultRowDto, onOpenSubmission: (Long) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets this column take all width left over, pushing the percent or dash to the
        // row's end edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(dto.name, color = ink, fontWeight = FontWeight.SemiBold)
            if (dto.done) {
                // Pieces are joined with " · " in a fixed order: points, maximum, duration, then
                // attempts_done.
                Text(
                    formatPoints(dto.score) + " из " + formatPoints(dto.max_score) + " · " + dto.duration + " · попыток: " + dto.attempts_done,
                    color = ink3,
                    fontSize = 10.sp
                )
                // The risk line appears only for a non-blank label; the detail and its separator
                // are added only when the detail is also non-blank.
                if (dto.risk_label.isNotBlank()) {
                    Text(
                        dto.risk_label + if (dto.risk_detail.isNotBlank()) " · " + dto.risk_detail else "",
                        color = when {
                            // Case-insensitive substring checks run in order, so a label
                            // containing both "Высок" and "посмотреть" gets bad, not warn.
                            dto.risk_label.contains("Высок", ignoreCase = true) -> bad
                            dto.risk_label.contains("посмотреть", ignoreCase = true) -> warn
                            else -> ink3
                        },
                        fontSize = 9.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // One chip per attempt, each opening its submission
                if (dto.attempts.size > 1) {
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        modifier = Modifier.padding(top = 4.dp)
                    ) {
                        // Chips are sorted by attempt number, so they appear in attempt order
                        // whatever order the list arrives in. This row shows only when there are
                        // two or more attempts.
                        items(dto.attempts.sortedBy { it.attempt }) { attempt ->
                            val note = if (attempt.mark == "5") "пересдал на 5" else if (attempt.mark.isNotBlank()) "оценка ${attempt.mark}" else "без оценки"
                            // The note above has three outcomes: mark "5" gets its own wording,
                            // any other non-blank mark is shown as is, and a blank mark gives the
                            // no-mark text. Clip comes before clickable so the tap ripple stays
                            // inside the pill, and padding comes after it so the padded area is
                            // tappable too.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(surface2, RoundedCornerShape(999.dp))
                                    .border(1.dp, line, RoundedCornerShape(999.dp))
                                    .clickable { onOpenSubmission(attempt.id) }
                                    .padding(horizontal = 7.dp, vertical = 3.dp)
                            ) {
                                // For example, attempt 2 at 80 percent with mark "4" reads
                                // "Попытка 2 · … · 80% · оценка 4".
                                Text(
                                    "Попытка ${attempt.attempt} · " + formatPoints(attempt.score) + " из " + formatPoints(attempt.max_score) + " · " + attempt.percent + "% · " + note,
                                    color = ink2,
                                    fontSize = 9.sp
                                )
                            }
                        }
                    }
                }
            } else {
                // A null or blank in_journal gives the grey "Не выполнял"; any other value is
                // appended to the status and turns it bad-coloured.
                val status = if (!dto.in_journal.isNullOrBlank()) "Не сдал · в журнале " + dto.in_journal else "Не выполнял"
                Text(status, color = if (!dto.in_journal.isNullOrBlank()) bad else ink3, fontSize = 11.sp)
            }
        }
        if (dto.done) {
            Column(horizontalAlignment = Alignment.End) {
                // The threshold is inclusive: 70 shows as good, 69 as warn.
                Text("${dto.percent}%", color = if (dto.percent >= 70) good else warn, fontWeight = FontWeight.Bold)
                MarkPill(dto.mark, false)
                // The same non-blank in_journal test as the not-done branch, here adding a tick
                // under the mark.
                if (!dto.in_journal.isNullOrBlank()) {
                    Text("✓ в журнале", color = good, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.width(4.dp))
            // The chevron has a content description but no click handler of its own here.
            Icon(Icons.Outlined.ChevronRight, "Открыть работу", tint = ink3, modifier = Modifier.size(18.dp))
        } else {
            // The dash keeps a right-hand element for rows that are not done.
            Text("—", color = ink3)
        }
    }
}
