package ru.lannerel.journalteacher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.DayResponse
import ru.lannerel.journalteacher.data.JournalRepository
import ru.lannerel.journalteacher.data.LessonCardDto
import ru.lannerel.journalteacher.data.ScheduleLessonDto
import ru.lannerel.journalteacher.data.TaskDetailDto

// This file holds one section of the view model that handles the teacher's day,
// lesson topics, task details and the offline cache. Members used here but declared
// in other sections:
// val online: MutableStateFlow<Boolean>
// fun refreshSchedule()
// fun fetchTasks(pair: String, model: MainViewModel)
class MainViewModel(app: Application) : AndroidViewModel(app) {
    val repo: JournalRepository = (app as JournalApp).repository
    val message = MutableStateFlow("")
    private val selectedPair = MutableStateFlow("")
    private val _day = MutableStateFlow<DayResponse?>(null)
    val day: StateFlow<DayResponse?> = _day
    private val _schedule = MutableStateFlow<List<ScheduleLessonDto>>(emptyList())
    private val _taskDetail = MutableStateFlow<TaskDetailDto?>(null)
    val savingLesson = MutableStateFlow<Long?>(null)
    val offlineCacheBusy = MutableStateFlow(false)
    val offlineCacheProgress = MutableStateFlow("")
    private val userRole = MutableStateFlow(repo.prefs.role)

    companion object

    fun loadTasks(pair: String = selectedPair.value): Job =
        viewModelScope.launch { fetchTasks(pair, this@MainViewModel) }

    fun refreshDay() {
        // Only teachers and admins have a day view; other roles leave it null.
        if (userRole.value !in listOf("teacher", "admin")) return
        viewModelScope.launch {
            runCatching { repo.day(LocalDate.now().toString()) }
                .onSuccess { _day.value = it }
        }
    }

    fun applyLessonCard(card: LessonCardDto) {
        _schedule.value = _schedule.value.map { item ->
            if (item.id != card.id) item else item.copy(
                topic = card.topic,
                homework = card.homework,
                state = card.state,
                status = card.status,
                status_label = card.status_label,
                editable = card.editable,
                revision = card.revision,
                suggestion = card.suggestion,
            )
        }
        _day.value?.let { current ->
            if (card.topic.isNotBlank()) {
                // A lesson stops being a gap only once it has a non-blank topic.
                _day.value = current.copy(gaps = current.gaps.filterNot { it.id == card.id })
            }
        }
    }

    fun takeSuggestedTopic(lesson: ScheduleLessonDto) {
        val topic = lesson.suggestion ?: return
        // Only one suggested topic is saved at a time. savingLesson holds that lesson's id until
        // the request ends, and a second tap is ignored meanwhile.
        if (savingLesson.value != null) return
        savingLesson.value = lesson.id
        viewModelScope.launch {
            runCatching { repo.lessonUpdate(lesson.id, lesson.revision, null, null, topic.id) }
                .onSuccess {
                    applyLessonCard(it)
                    message.value = "Тема из КТП: ${topic.number}. ${topic.title}"
                }
                .onFailure { error ->
                    message.value = if (error is IOException) {
                        "Нет связи — тему можно поставить, когда появится интернет"
                    } else {
                        error.message ?: "Не удалось поставить тему"
                    }
                    // A network error leaves the schedule as it is, since reloading would fail
                    // too. Other errors reload it so the screen matches the server.
                    if (error !is IOException) refreshSchedule()
                }
            // This runs after success and failure alike, which unlocks the next save.
            savingLesson.value = null
        }
    }

    fun preloadOfflineCache(force: Boolean = false) {
        if (offlineCacheBusy.value || userRole.value !in listOf("teacher", "admin")) return
        // The cache counts as fresh for 6 hours (6 * 60 * 60 * 1000 = 21,600,000 ms) after the
        // last save. A zero timestamp means it was never saved, so it is always stale.
        val freshCache = repo.prefs.offlineCacheAt > 0L && System.currentTimeMillis() - repo.prefs.offlineCacheAt < 6 * 60 * 60 * 1000L
        if (!force && freshCache) {
            offlineCacheProgress.value = "Офлайн-база уже обновлялась недавно"
            return
        }
        offlineCacheBusy.value = true
        offlineCacheProgress.value = "Подготовка офлайн-данных…"
        viewModelScope.launch {
            runCatching {
                repo.preloadOfflineCache(true) { loaded, total ->
                    offlineCacheProgress.value = "Офлайн-база: $loaded из $total журналов"
                }
            }.onSuccess { (loaded, total) ->
                offlineCacheProgress.value = if (total == 0) "Нет журналов для загрузки" else "Офлайн-база готова: $loaded из $total"
                // The timestamp and the online flag are set only when at least one journal loaded.
                // An empty or fruitless run leaves the cache stale, so the next call tries again.
                if (loaded > 0) {
                    online.value = true
                    repo.prefs.offlineCacheAt = System.currentTimeMillis()
                }
            }.onFailure {
                offlineCacheProgress.value = "Офлайн-база сохранена частично"
            }
            // This is cleared whatever the outcome, so a failed preload does not block later ones.
            offlineCacheBusy.value = false
        }
    }

    fun loadTaskDetail(taskId: Long): Job = viewModelScope.launch {
        runCatching { repo.loadTaskDetail(taskId) }
            .onSuccess { _taskDetail.value = it }
            .onFailure { message.value = it.message ?: "Не удалось открыть задание" }
    }

    fun clearTaskDetail() {
        _taskDetail.value = null
    }

}
