/*
 * Shows a placeholder for a selected date that has no lessons. When another date does have
 * lessons, it also shows a button that moves the shared selected state to that date. Dates are
 * compared as plain strings, so the keys and iso only pick the right day if their text sorts in
 * date order. The target is recomputed from the byDate keys on each recomposition rather than
 * stored.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.lannerel.journalteacher.data.DiaryLessonDto

class FreeDayItem(
    private val byDate: Map<String, List<DiaryLessonDto>>,
    private val iso: String,
    private val selected: MutableState<String>,
) {
        @Composable
        operator fun invoke(item: LazyItemScope) {
                // Latest earlier day with lessons, otherwise the earliest later one
                val nearest =
                        byDate.keys.filter { it < iso }.maxOrNull()
                                ?: byDate.keys.filter { it > iso }.minOrNull()
                Column(
                        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                        // The null content description leaves this decorative icon out of
                        // accessibility announcements.
                        Icon(
                                Icons.Outlined.WbSunny,
                                null,
                                Modifier.size(46.dp),
                                tint = Color(0xFFE3B341)
                        )
                        Text(
                                "Свободный день",
                                color = ink2,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(top = 6.dp)
                        )
                        // nearest is null when byDate is empty or its only key equals iso, because
                        // both filters skip equal keys. In that case only the icon and the label
                        // appear. With keys a < iso < b, the button goes to a, and b is used only
                        // when no key comes before iso.
                        if (nearest != null) {
                                OutlinedButton(
                                        onClick = { selected.value = nearest },
                                        shape = RoundedCornerShape(14.dp),
                                        modifier = Modifier.padding(top = 10.dp),
                                ) { with(LearnerNearestDayLabel(nearest)) { invoke() } }
                        }
                }
        }
}
