package ru.lannerel.journalteacher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.JournalRepository
import ru.lannerel.journalteacher.data.LessonAddDto
import ru.lannerel.journalteacher.data.ScheduleLessonDto

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val repo = JournalRepository(application)

    private val selectedDate = MutableStateFlow(LocalDate.now())
    private val _schedule = MutableStateFlow<List<ScheduleLessonDto>>(emptyList())
    val scheduleBusy = MutableStateFlow(false)
    private var scheduleWindowStart: LocalDate? = null
    private var scheduleWindowEnd: LocalDate? = null

    val message = MutableStateFlow<String?>(null)

    companion object

    fun refreshSchedule() {
        // Flag guards against overlapping loads; it is cleared only at the end of the coroutine,
        // so a second call while loading is ignored.
        if (scheduleBusy.value) return
        scheduleBusy.value = true
        if (selectedDate.value == LocalDate.now()) refreshDay()
        // Загружается окно расписания вокруг выбранной даты.
        val from = selectedDate.value.minusDays(15)
        // Window is D-15 through D+15 for selected day D, inclusive, which is the 31 days
        // requested below.
        val to = from.plusDays(30)
        viewModelScope.launch {
            // A failed load leaves the previous schedule and window bounds untouched.
            val schedule = runCatching { repo.loadSchedule(from.toString(), 31) }.getOrNull()
            if (schedule != null) {
                _schedule.value = schedule
                scheduleWindowStart = from
                scheduleWindowEnd = to
                online.value = !repo.lastScheduleFromCache
                if (repo.lastScheduleFromCache) message.value = "Нет связи — показаны заранее сохранённые уроки"
            } else {
                online.value = false
                message.value = "Нет связи — расписание будет показано из сохранённых данных, если оно было загружено раньше"
            }
            scheduleBusy.value = false
        }
    }

    fun addLesson(pair: String, date: LocalDate, topic: String, homework: String, onCreated: (LessonAddDto) -> Unit = {}) = viewModelScope.launch {
        busy.value = true
        val result = runCatching { repo.addLesson(pair, date.toString(), topic, homework) }
        val created = result.getOrNull()
        if (created != null) {
            message.value = if (online.value) "Урок сохранён и будет синхронизирован" else "Урок сохранён на телефоне — отправится после появления сети"
            // Новый урок сразу добавляется в загруженное расписание.
            val localLesson = created
            // If the pair key is unknown, class and subject ids fall back to 0.
            val pairEntity = pairs.value.firstOrNull { it.key == pair }
            // distinctBy keeps the first entry per id, so a lesson already in the list wins over
            // the new one; the result is then ordered by date, pair key and case-insensitive
            // names.
            _schedule.value = (_schedule.value + ScheduleLessonDto(
                id = localLesson.id,
                date = localLesson.date,
                pair_key = localLesson.pair,
                class_id = pairEntity?.classId ?: 0L,
                class_name = localLesson.class_name,
                subject_id = pairEntity?.subjectId ?: 0L,
                subject_name = localLesson.subject_name,
                topic = localLesson.topic,
                homework = localLesson.homework
            )).distinctBy { it.id }.sortedWith(
                compareBy<ScheduleLessonDto> { it.date }
                    .thenBy { it.pair_key }
                    .thenBy { it.class_name.lowercase() }
                    .thenBy { it.subject_name.lowercase() }
            )
            onCreated(created)
        } else {
            message.value = result.exceptionOrNull()?.message ?: "Не удалось добавить урок"
        }
        busy.value = false
    }

    fun deleteLesson(lessonId: Long, pairKey: String = "", date: String = "", onDeleted: () -> Unit = {}) = viewModelScope.launch {
        val result = runCatching {
            repo.deleteLesson(lessonId, pairKey, date)
        }
        if (result.isSuccess) {
            // The lesson is removed from the list only after the repository call succeeds.
            _schedule.value = _schedule.value.filterNot { it.id == lessonId }
            // A deleted selected lesson is cleared both in memory and in stored prefs.
            if (selectedLesson.value == lessonId) {
                selectedLesson.value = 0L
                repo.prefs.selectedLesson = 0L
                bindPair()
            }
            message.value = if (online.value) "Урок удалён" else "Урок удалён на телефоне — сервер обновится после появления сети"
            // Refresh is attempted only when online.
            if (online.value) refresh()
            onDeleted()
        } else {
            message.value = result.exceptionOrNull()?.message ?: "Не удалось удалить урок"
        }
    }
}
