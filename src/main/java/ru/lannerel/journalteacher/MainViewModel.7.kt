package ru.lannerel.journalteacher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.JournalRepository
import ru.lannerel.journalteacher.data.PeriodEntity
import ru.lannerel.journalteacher.data.ScheduleLessonDto
import ru.lannerel.journalteacher.data.ServerTooOldException

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val repo: JournalRepository = (application as TeacherJournalApp).repository
    val message = MutableStateFlow(repo.prefs.lastMessage)
    private val online = MutableStateFlow(true)
    /**
     * A missing pair is stored as an empty string.
     */
    private val selectedPair = MutableStateFlow(repo.prefs.selectedPair ?: "")
    private val selectedPeriod = MutableStateFlow(repo.prefs.selectedPeriod)
    val selectedLesson = MutableStateFlow(repo.prefs.selectedLesson)

    /**
     * Collected eagerly so that periods.value is filled before a lesson is opened, not only once
     * the UI subscribes.
     */
    private val periods: StateFlow<List<PeriodEntity>> =
        repo.periods.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val _schedule = MutableStateFlow<List<ScheduleLessonDto>>(emptyList())

    fun openScheduleLesson(item: ScheduleLessonDto) {
        // Both ends are inclusive. If no period contains the date, or periods have not loaded yet,
        // the current period is kept.
        val period = periods.value.firstOrNull {
            item.date >= it.start && item.date <= it.finish
        }?.id ?: selectedPeriod.value
        repo.prefs.selectedPair = item.pair
        repo.prefs.selectedPeriod = period
        repo.prefs.selectedLesson = item.id
        selectedPair.value = item.pair
        selectedPeriod.value = period
        selectedLesson.value = item.id
        bindPair()
        viewModelScope.launch {
            // A failed refresh is ignored. The lesson is still selected and bound from whatever
            // data is already stored.
            runCatching { repo.refreshJournal(item.pair, period) }
            selectedLesson.value = item.id
            repo.prefs.selectedLesson = item.id
            bindLesson()
        }
    }

    fun saveLessonDetails(lessonId: Long, topic: String, homework: String): Job = viewModelScope.launch {
        savingLesson.value = lessonId
        val known = _schedule.value.firstOrNull { it.id == lessonId }

        // Patches only the matching lesson in the in-memory schedule; the other lessons are left
        // unchanged.
        fun applySaved(savedMessage: String) {
            _schedule.value = _schedule.value.map {
                if (it.id == lessonId) it.copy(topic = topic, homework = homework) else it
            }
            message.value = savedMessage
        }

        val result = if (lessonId > 0) {
            // The revision is null when the lesson is not in the loaded schedule.
            runCatching { repo.lessonUpdate(lessonId, known?.revision, topic, homework) }
        } else {
            // A non-positive id means the lesson is not on the server yet; this IOException routes
            // it to the offline branch, so a locally stored lesson is still saved on the phone.
            Result.failure(java.io.IOException("Урок ещё не отправлен на сервер"))
        }
        result.exceptionOrNull().let { err ->
            when {
                err == null -> {
                    applyLessonCard(result.getOrThrow())
                    message.value = "Тема и ДЗ сохранены"
                }
                // Older servers reject the update; fall back to the legacy save.
                err is ServerTooOldException && lessonId > 0 -> {
                    runCatching { repo.saveLessonLegacy(lessonId, topic, homework) }.exceptionOrNull().let { legacyErr ->
                        when {
                            legacyErr == null -> applySaved("Тема и ДЗ сохранены")
                            legacyErr is java.io.IOException -> message.value = "Нет связи с сервером — урок не сохранён"
                            else -> message.value = legacyErr.message ?: "Не удалось сохранить урок"
                        }
                    }
                }
                // Offline: keep the edit on the device if the lesson is stored locally.
                err is java.io.IOException -> {
                    if (repo.hasLocalLesson(lessonId)) {
                        runCatching { repo.saveLesson(lessonId, topic, homework) }.exceptionOrNull().let { savedErr ->
                            if (savedErr == null) applySaved("Нет связи — изменения сохранены на телефоне и отправятся позже")
                            else message.value = savedErr.message ?: "Не удалось сохранить урок"
                        }
                    } else {
                        message.value = "Нет связи с сервером — урок не сохранён. Повторите, когда появится интернет."
                    }
                }
                else -> {
                    message.value = err.message ?: "Не удалось сохранить урок"
                    refreshSchedule()
                }
            }
        }
        // Cleared on every path, since each save call above is wrapped in runCatching.
        savingLesson.value = null
    }

    companion object
}
