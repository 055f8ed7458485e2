/*
 * Shows a header row that flips the caller-owned topicsOpen flag and, while that flag is set, one
 * row per entry of lesson.topics. All three MutableState values belong to the caller: topicsOpen
 * is toggled here, busy is only read, and confirmTopic receives the tapped topic. The topic whose
 * id matches lesson.linked is highlighted, gets a check mark and cannot be tapped.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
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

import ru.lannerel.journalteacher.data.LessonCardDto
import ru.lannerel.journalteacher.data.PlanTopicDto

// Collapsible list of plan topics inside the lesson card; picking a topic asks for confirmation.
@Composable
internal fun ColumnScope.LessonCardTopicsContent(
    topicsOpen: MutableState<Boolean>,
    lesson: LessonCardDto,
    busy: MutableState<Boolean>,
    confirmTopic: MutableState<PlanTopicDto?>
) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { topicsOpen.value = !topicsOpen.value },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the two text lines take all spare width, so the expand icon sits at
            // the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text("Темы КТП", color = deep, fontWeight = FontWeight.Bold)
                Text("Нажмите на тему, чтобы поставить её на этот урок", color = ink3, fontSize = 11.sp)
            }
            Icon(
                if (topicsOpen.value) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                contentDescription = null, tint = ink3
            )
        }
        // When collapsed, only the header row is rendered.
        if (topicsOpen.value) {
            Spacer(Modifier.height(6.dp))
            for (t in lesson.topics) {
                val linked = lesson.linked
                // Topics are matched by id, not by object equality; with no linked topic, no row
                // counts as current.
                val isCurrent = linked != null && linked.id == t.id
                // A topic counts as done once completed hours reach or pass planned hours, so
                // completed 2 of 2, or 3 of 2, are both done.
                val done = t.completed >= t.hours
                // Rows cannot be tapped while busy or when they are the current topic. A tap only
                // stores the topic in confirmTopic and does not link it here.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(9.dp))
                        .background(if (isCurrent) softBlue else Color.Transparent)
                        .clickable(enabled = !busy.value && !isCurrent) { confirmTopic.value = t }
                        .padding(horizontal = 8.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("${t.number}.", color = ink3, fontSize = 13.sp, modifier = Modifier.width(30.dp))
                    Column(Modifier.weight(1f)) {
                        // Done topics are dimmed unless they are the current one.
                        Text(t.title, color = if (done && !isCurrent) ink3 else ink, fontSize = 14.sp)
                        Text(
                            when {
                                isCurrent -> "стоит на этом уроке"
                                done -> "пройдена"
                                t.completed > 0 -> "пройдено ${t.completed} из ${t.hours} ч."
                                else -> "${t.hours} ${hoursWord(t.hours)}"
                            },
                            color = if (isCurrent) deep3 else ink3, fontSize = 11.sp
                        )
                    }
                    if (isCurrent) Icon(Icons.Outlined.Check, contentDescription = null, Modifier.size(18.dp), tint = deep3)
                }
            }
        }
}
