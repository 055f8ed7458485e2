package ru.lannerel.journalteacher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.JournalRepository
import ru.lannerel.journalteacher.data.MarkEntity
import ru.lannerel.journalteacher.data.StudentEntity

// This file holds one section of the view model. It covers writing marks to a
// lesson, filling empty cells for every student, refreshing the journal from the
// server with its error handling, and moving the schedule window when a date is set.
// Members used here but declared in other sections:
//   val selectedPair: MutableStateFlow<String>
//   val selectedPeriod: MutableStateFlow<Long>
//   val selectedLesson: MutableStateFlow<Long>
//   val busy: MutableStateFlow<Boolean>
//   val loggedIn: MutableStateFlow<Boolean>
//   val online: MutableStateFlow<Boolean>
//   val pendingCount: StateFlow<Int>
//   fun bindLesson()
//   fun refreshSchedule()
class MainViewModel(app: Application) : AndroidViewModel(app) {
    val repo = JournalRepository(app)

    val message = MutableStateFlow("")

    private val _students = MutableStateFlow<List<StudentEntity>>(emptyList())
    private val _marks = MutableStateFlow<List<MarkEntity>>(emptyList())
    private val _pairMarks = MutableStateFlow<List<MarkEntity>>(emptyList())
    private val selectedDate = MutableStateFlow(LocalDate.now())

    // Границы загруженного окна расписания; null, пока расписание не загружено
    private var scheduleWindowStart: LocalDate? = null
    private var scheduleWindowEnd: LocalDate? = null

    companion object

    fun putMarkFor(lessonId: Long, studentId: Long, value: String, append: Boolean = false) = viewModelScope.launch {
        val pairName = selectedPair.value
        val periodId = selectedPeriod.value
        // A zero id means nothing is selected, so the call does nothing and shows no message.
        if (pairName.isBlank() || periodId == 0L || lessonId == 0L) return@launch
        // append=false: новая отметка заменяет старые.
        // append=true: если за этим (lesson, student) уже есть отметки,
        // добавляем новое значение через "/". Больше 3 не сохраняем (счёт «2/3/5» максимум).
        val allPairMarks = _pairMarks.value
        val existing = allPairMarks.firstOrNull { it.lessonId == lessonId && it.studentId == studentId }
        val existingValue = existing?.value.orEmpty()
        val finalValue = when {
            !append -> value
            existingValue.isBlank() -> value
            // Blank pieces are not counted. "2/3" plus "5" gives "2/3/5", and a fourth mark is
            // refused with a message.
            existingValue.split('/').filter { it.isNotBlank() }.size >= 3 -> {
                message.value = "В одной клетке можно хранить не больше трёх отметок"
                return@launch
            }
            else -> "$existingValue/$value"
        }
        repo.queueMark(pairName, periodId, lessonId, studentId, finalValue)
    }

    fun markAllEmpty(value: String) = viewModelScope.launch {
        val pairName = selectedPair.value
        val periodId = selectedPeriod.value
        val lessonId = selectedLesson.value
        if (pairName.isBlank() || periodId == 0L || lessonId == 0L) return@launch
        // Students whose mark value is blank are treated as having no mark and get filled.
        val existing = _marks.value.filter { it.value.isNotBlank() }.map { it.studentId }.toSet()
        val targets = _students.value.filter { it.id !in existing }
        targets.forEach { repo.queueMark(pairName, periodId, lessonId, it.id, value) }
        message.value = if (targets.isEmpty()) "У всех учеников уже есть отметка за этот урок" else "Поставлено «$value»: ${targets.size}"
    }

    fun refresh() = viewModelScope.launch {
        val pairName = selectedPair.value
        val periodId = selectedPeriod.value
        if (pairName.isBlank() || periodId == 0L) return@launch
        busy.value = true
        val hasPendingBefore = pendingCount.value > 0
        // Both branches end as Result<Unit>. With pending changes, sync sends them first.
        // Otherwise only the journal is reloaded, and any exception is caught.
        val fromServer = if (hasPendingBefore) {
            repo.sync(pairName, periodId).map { }
        } else {
            runCatching { repo.refreshJournal(pairName, periodId) }.map { }
        }
        // A blank token after a failure is taken as an ended session. The user is logged out and
        // busy is cleared here, because the early return skips the reset at the end.
        val result = if (fromServer.isFailure) {
            if (repo.prefs.token.isBlank()) {
                online.value = false
                message.value = "Сеанс приложения завершён — войдите снова"
                loggedIn.value = false
                busy.value = false
                return@launch
            }
            // Отправить изменения не удалось — пробуем хотя бы заново загрузить журнал
            if (pendingCount.value > 0) {
                runCatching { repo.refreshJournal(pairName, periodId) }.map { }
            } else fromServer
        } else fromServer
        if (result.isSuccess) {
            online.value = true
        } else {
            online.value = false
            val serverError = result.exceptionOrNull()?.message?.trim().orEmpty()
            // Errors are classed by case-insensitive substrings of the exception text. A blank
            // text counts as no connection, so it gets the offline message.
            val networkError = serverError.contains("failed to connect", true) ||
                serverError.contains("timeout", true) ||
                serverError.contains("timed out", true) ||
                serverError.contains("unable to resolve", true) ||
                serverError.contains("network", true)
            message.value = if (serverError.isNotBlank() && !networkError) {
                "Не удалось обновить журнал: $serverError"
            } else {
                "Нет связи — работаем с сохранёнными данными. Изменения отправятся позже."
            }
        }
        // This is checked after the connection message and overwrites it, so server rejections
        // take priority in the one message shown.
        val (rejected, reason) = repo.getLastRejected()
        if (rejected > 0) {
            message.value = "Сервер не принял изменений: $rejected" +
                (if (reason.isNotBlank()) " — $reason" else "")
        }
        // The lesson is read back from prefs after the refresh, before rebinding.
        selectedLesson.value = repo.prefs.selectedLesson
        bindLesson()
        busy.value = false
    }

    // Расписание перезагружается, если дата вне загруженного окна
    fun setDate(date: LocalDate) {
        selectedDate.value = date
        val start = scheduleWindowStart
        val end = scheduleWindowEnd
        // Both window bounds are inclusive. A missing bound always forces a reload.
        if (start == null || end == null || date.isBefore(start) || date.isAfter(end)) refreshSchedule()
    }
}
