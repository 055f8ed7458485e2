/*
 * Renders one scheduled lesson as a tappable card row: a small coloured dot, the lesson's topic
 * and homework, a hint line, and a trailing progress spinner or edit icon. All inputs are fixed in
 * the constructor, and Content reads them on each composition. A tap either flips the shared
 * editing state to true or calls onCard, depending on editable. The spinner is driven by busy.
 */
package ru.lannerel.journalteacher

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lannerel.journalteacher.data.ScheduleLessonDto

internal class ScheduleCardItemContent(
    private val editable: Boolean,
    private val editing: MutableState<Boolean>,
    private val onCard: () -> Unit,
    private val dot: Color,
    private val busy: Boolean,
    private val lesson: ScheduleLessonDto
) {

    /**
     * Declared as an extension on AnimatedVisibilityScope, so it can only be called where such a
     * scope is the receiver, such as inside an AnimatedVisibility content block.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Editable cards switch into edit mode; read-only cards delegate to onCard
        val cardClick = remember(editable, editing, onCard) { { if (editable) editing.value = true else onCard() } }
        // clip comes before background so the fill follows the rounded corners. clickable comes
        // before padding, so the padded 11dp margin also responds to taps.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(9.dp))
                .background(softBlue)
                .clickable(onClick = cardClick)
                .padding(11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The indicator is an 8dp circle filled with the dot colour passed in.
            Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the text column all width left after the dot and the trailing icon,
            // so long text wraps instead of pushing the icon off the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // ifBlank also treats whitespace-only topics as missing and shows the placeholder.
                // maxLines 2 with an ellipsis caps the card's height.
                Text(
                    "Тема: ${lesson.topic.ifBlank { "не указана" }}",
                    color = ink2, fontSize = 13.sp, maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    "ДЗ: ${lesson.homework.ifBlank { "не задано" }}",
                    modifier = Modifier.padding(top = 3.dp), color = ink3, fontSize = 12.sp, maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The hint text follows editable, matching what cardClick does on a tap.
                Text(
                    if (editable) "Нажмите, чтобы изменить тему или ДЗ" else "Только просмотр",
                    modifier = Modifier.padding(top = 4.dp), color = ink3, fontSize = 9.sp
                )
            }
            // busy wins over editable: busy=true with editable=true shows only the spinner.
            // editable=false with busy=false shows nothing at the end.
            if (busy) {
                CircularProgressIndicator(Modifier.size(18.dp), color = deep3, strokeWidth = 2.dp)
            } else if (editable) {
                Icon(Icons.Outlined.Edit, contentDescription = "Редактировать", modifier = Modifier.size(19.dp), tint = deep3)
            }
        }
    }

}
