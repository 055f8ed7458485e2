/*
 * Draws a full-width, white, rounded row for a lazy list item that sets the shared showWeek flag
 * to true when tapped. The row holds a week-calendar icon, a one-line label and a trailing
 * chevron, all tinted deep3. The class's only state is the MutableState its caller passes in, and
 * the row only ever sets it to true, never back to false.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarViewWeek
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LearnerMyDayWeekItem(
    private val showWeek: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // clip comes before background and clickable, so both the white fill and the touch ripple
        // follow the 12dp corners. padding comes last, so the whole padded area responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .clickable { showWeek.value = true }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both icons pass a null contentDescription, so screen readers announce only the text.
            Icon(
                imageVector = Icons.Outlined.CalendarViewWeek,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = deep3,
            )
            Spacer(Modifier.width(9.dp))
            Text(
                "Расписание на неделю: звонки, кабинеты, замены",
                modifier = Modifier.weight(1f),
                color = deep3,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Icon(
                imageVector = Icons.Outlined.ChevronRight,
                contentDescription = null,
                tint = deep3,
            )
        }
    }
}
