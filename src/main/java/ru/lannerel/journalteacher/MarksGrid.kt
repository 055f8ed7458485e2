package ru.lannerel.journalteacher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EventBusy
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lannerel.journalteacher.data.LessonEntity
import ru.lannerel.journalteacher.data.MarkEntity

/** Average of the numeric marks (every mark of "5/4" counts) and the count of "н" over the given lessons. */
internal fun studentStats(studentId: Long, lessonIds: Set<Long>, marks: List<MarkEntity>): StudentStats {
    val pieces = marks.filter { it.studentId == studentId && it.lessonId in lessonIds }
        .flatMap { it.value.split('/') }.map { it.trim() }
    val numbers = pieces.mapNotNull { it.toIntOrNull() }
    val avg = if (numbers.isEmpty()) "" else String.format(RU, "%.2f", numbers.average())
    return StudentStats(avg, pieces.count { it == "н" })
}

/**
 * The marks of the chosen pair under [selectors]: view "list" is the selected lesson's learners, "grid" is
 * learners × lessons of the period. A tap opens the mark pad for that cell.
 */
@Composable
internal fun MarksContent(vm: MainViewModel, listState: LazyListState, view: String, lesson: LessonEntity?, selectors: @Composable () -> Unit) {
    val students by vm.students.collectAsState()
    val lessons by vm.lessons.collectAsState()
    val marks by vm.marks.collectAsState()
    val pairMarks by vm.pairMarks.collectAsState()
    val pending by vm.pendingStudents.collectAsState()
    val target = remember { mutableStateOf<GradeTarget?>(null) }
    val lessonIds = lessons.map { it.id }.toSet()
    val hScroll = rememberScrollState()

    LazyColumn(state = listState, contentPadding = PaddingValues(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        item { selectors() }
        if (lesson == null && view == "list") {
            item { EmptyState(Icons.Outlined.EventBusy, "Уроков нет", "Выберите класс и период с уроками") }
            return@LazyColumn
        }
        if (view == "grid") item {
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Ученик", Modifier.width(130.dp), color = ink3, fontSize = 11.sp)
                Row(Modifier.horizontalScroll(hScroll)) {
                    lessons.forEach { l ->
                        Text(l.date.takeLast(5).split('-').reversed().joinToString("."), Modifier.width(44.dp),
                            color = if (l.id == lesson?.id) deep else ink3, fontSize = 11.sp)
                    }
                    Text("ср.", Modifier.width(44.dp), color = ink3, fontSize = 11.sp)
                }
            }
        }
        itemsIndexed(students, key = { _, s -> s.id }) { index, st ->
            val stats = studentStats(st.id, lessonIds, pairMarks)
            if (view == "grid") Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(st.name, Modifier.width(130.dp), color = ink, fontSize = 13.sp, maxLines = 1)
                Row(Modifier.horizontalScroll(hScroll)) {
                    lessons.forEach { l ->
                        val value = pairMarks.firstOrNull { it.lessonId == l.id && it.studentId == st.id }?.value.orEmpty()
                        Box(
                            Modifier.size(44.dp, 36.dp).border(0.5.dp, line)
                                .background(if (value.isBlank()) Color.White else markBackground(value))
                                .clickable { target.value = GradeTarget(l.id, index) },
                            contentAlignment = Alignment.Center,
                        ) { Text(value, color = ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                    }
                    Text(stats.avg, Modifier.width(44.dp).padding(start = 4.dp), color = ink2, fontSize = 12.sp)
                }
            } else if (lesson != null) Row(
                Modifier.padding(horizontal = 12.dp).fillMaxWidth().background(Color.White).clickable { target.value = GradeTarget(lesson.id, index) }.padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(st.name, color = ink, fontWeight = FontWeight.SemiBold)
                    Text(
                        listOfNotNull(
                            stats.avg.takeIf { it.isNotBlank() }?.let { "ср. $it" },
                            stats.absent.takeIf { it > 0 }?.let { "пропусков: $it" },
                            "не отправлено".takeIf { st.id in pending },
                        ).joinToString(" · "),
                        color = if (st.id in pending) warn else ink3, fontSize = 11.sp,
                    )
                }
                val value = marks.firstOrNull { it.studentId == st.id }?.value.orEmpty()
                if (value.isNotBlank()) MarkPill(value, true)
            }
        }
    }

    target.value?.let { t ->
        val st = students.getOrNull(t.studentIndex)
        val l = lessons.firstOrNull { it.id == t.lessonId }
        if (st == null || l == null) return@let
        val current = pairMarks.firstOrNull { it.lessonId == l.id && it.studentId == st.id }?.value.orEmpty()
        MarkPad("${st.name} · ${lessonLabel(l)}", current, { target.value = null }) { value, append ->
            if (l.id == vm.selectedLesson.value) vm.putMark(st.id, value, append) else vm.putMarkFor(l.id, st.id, value, append)
        }
    }
}
