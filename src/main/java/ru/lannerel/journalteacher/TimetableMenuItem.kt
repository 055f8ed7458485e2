/*
 * Shows the weekly timetable menu card through NativeMenuCard; tapping it writes the key
 * "timetable" into the page state the caller passes in, the same way the substitutions card writes
 * "changes".
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarViewWeek
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.TimetableMenuItem(page: MutableState<String>) = NativeMenuCard(
    icon = Icons.Outlined.CalendarViewWeek,
    title = "Расписание недели",
    detail = "Уроки по звонкам · кабинеты · замены и отмены · любой класс",
    onClick = { page.value = "timetable" },
)
