/*
 * Fetches and shows one week's timetable, either for the teacher's own lessons (class id 0) or for
 * a chosen class. The date and class id are local state, and a change to either restarts a
 * launched effect that requests the timetable through vm.launchApi and stores the response. The
 * whole page renders from that single response: the class selector options, the bells and the days
 * with their lessons.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import ru.lannerel.journalteacher.data.TimetableResponse

/** Page "timetable": the week by bells and days, for the teacher's own lessons or a chosen class. */
@Composable
fun TimetablePage(vm: MainViewModel, onBack: () -> Unit) {
    // busy is a counter; any value above zero shows the page as loading.
    val busy by vm.apiBusy.collectAsState()
    val date = remember { mutableStateOf(LocalDate.now()) }
    // 0 means the teacher's own lessons and matches the "0" selector option.
    val classId = remember { mutableLongStateOf(0L) }
    val data = remember { mutableStateOf<TimetableResponse?>(null) }
    // Either key changing starts a new request for the current date and class.
    LaunchedEffect(date.value, classId.longValue) {
        // Only a successful call replaces data, so the previous week stays on screen until the new
        // one arrives.
        vm.launchApi(block = { vm.repo.timetable(date.value.toString(), classId.longValue) }, onOk = { data.value = it })
    }
    val t = data.value
    SectionPage("РАСПИСАНИЕ НЕДЕЛИ", t?.title.orEmpty(), t?.week.orEmpty(), onBack, busy > 0) {
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                SimpleSelector(
                    "Расписание",
                    t?.options?.classes?.firstOrNull { it.id == classId.longValue }?.name?.let { "класс $it" } ?: "мои уроки",
                    listOf("0" to "Мои уроки") + t?.options?.classes.orEmpty().map { it.id.toString() to "Класс ${it.name.orEmpty()}" },
                ) { classId.longValue = it.toLong() }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Moves the stored date by seven days; which week is returned for that date is
                    // decided by the timetable call.
                    TextButton(onClick = { date.value = date.value.minusWeeks(1) }) { Text("‹ Пред. неделя") }
                    // An empty weighted text pushes the two buttons to the edges.
                    Text("", Modifier.weight(1f))
                    TextButton(onClick = { date.value = date.value.plusWeeks(1) }) { Text("След. неделя ›") }
                }
            }
            // The bells card is skipped when the response has no bells.
            if (t != null && t.bells.isNotEmpty()) item {
                AppCard {
                    Text("Звонки", color = deep, fontWeight = FontWeight.Bold)
                    t.bells.forEach { Text("${it.num}. ${it.start}–${it.end}", color = ink2, fontSize = 12.sp) }
                }
            }
            // Days are keyed by their date string.
            items(t?.days.orEmpty(), key = { it.date }) { d ->
                AppCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A blank day title falls back to the date, and today's title is drawn in
                        // the accent colour.
                        Text(d.title.ifBlank { d.date }, Modifier.weight(1f), color = if (d.today) deep else ink, fontWeight = FontWeight.Bold)
                        // The holiday tag takes the place of the today tag.
                        if (d.holiday) Tag("Каникулы", ink3, surface2) else if (d.today) Tag("Сегодня", deep, softBlue)
                    }
                    if (d.lessons.isEmpty()) Text("Уроков нет", color = ink3, fontSize = 12.sp)
                    d.lessons.forEach { l ->
                        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Top) {
                            Column(Modifier.width(80.dp)) {
                                Text("${l.num}", color = deep, fontWeight = FontWeight.Bold)
                                Text(l.time, color = ink3, fontSize = 11.sp)
                            }
                            Column(Modifier.weight(1f)) {
                                // Cancelled lessons are greyed and struck through; the teacher's
                                // own lessons are semibold.
                                Text(
                                    "${l.class_name} · ${l.subject_name}",
                                    color = if (l.cancelled) ink3 else ink,
                                    fontWeight = if (l.mine) FontWeight.SemiBold else FontWeight.Normal,
                                    textDecoration = if (l.cancelled) TextDecoration.LineThrough else null,
                                )
                                Text(
                                    listOfNotNull(l.teacher_name.ifBlank { null }, l.room.ifBlank { null }?.let { "каб. $it" }).joinToString(" · "),
                                    color = ink3, fontSize = 12.sp,
                                )
                            }
                            when {
                                // Cancellation takes precedence over a change note.
                                l.cancelled -> Tag("Отменён", bad, badBg)
                                l.change.isNotBlank() -> Tag(l.change, warn, warnBg)
                            }
                        }
                    }
                }
            }
        }
    }
}
