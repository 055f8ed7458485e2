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
import ru.lannerel.journalteacher.data.AiJobDto
import ru.lannerel.journalteacher.data.IndividualHwItem
import ru.lannerel.journalteacher.data.JournalRepository
import ru.lannerel.journalteacher.data.PairEntity

class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The job is kept so that a new AI request can cancel a pending start.
     */
    private var aiStartJob: Job? = null
    val repo = JournalRepository.get(app)
    val message = MutableStateFlow("")

    // ---- sync ----

    val pairs: StateFlow<List<PairEntity>> = repo.pairs.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val selectedPair = MutableStateFlow("")

    // ---- AI состояние ----
    // aiJob — текущая генерация, aiBusy — идёт запрос,
    // aiTaskDraft — готовый ИИ-вариант, ожидающий открытия в редакторе.
    private val aiJob = MutableStateFlow<AiJobDto?>(null)
    val aiBusy = MutableStateFlow(false)
    val aiTaskDraft = MutableStateFlow<TaskDraft?>(null)

    companion object

    // ===== AI · вариант =====
    fun startAiVariant(taskId: Long, pair: String) {
        cancelAi()
        aiBusy.value = true
        aiStartJob = viewModelScope.launch {
            runCatching { repo.startVariant(taskId, pair) }
                .onSuccess { jid -> pollAi(jid) { job ->
                    // Готовый вариант сохраняем как черновик ИИ; в редакторе он открывается через takeAiDraft.
                    if (!job.questions.isNullOrEmpty()) aiTaskDraft.value = aiJobToDraft(job, pair, job.grade ?: "")
                    else message.value = "Нейросеть не прислала вопросы для варианта — попробуйте ещё раз"
                } }
                .onFailure {
                    // runCatching also catches coroutine cancellation, so it is rethrown here to
                    // stop a cancelled start from showing up as an error message.
                    if (it is kotlinx.coroutines.CancellationException) throw it
                    aiBusy.value = false
                    message.value = it.message ?: "Не удалось отправить запрос"
                }
        }
    }

    // Взять готовый ИИ-вариант как черновик задания — открыть в редакторе.
    fun takeAiDraft(): Boolean {
        val d = aiTaskDraft.value ?: return false
        // Clearing the draft first lets it be taken only once, so a second call returns false.
        aiTaskDraft.value = null; aiJob.value = null
        openDraft(d, dirty = true)
        return true
    }

    // ===== AI · домашка к уроку =====
    fun startAiHomework(lessonId: Long, wish: String, mode: String) {
        cancelAi()
        aiBusy.value = true
        aiStartJob = viewModelScope.launch {
            runCatching { repo.startAiHomework(lessonId, wish, mode) }
                .onSuccess { jid -> pollAi(jid) { } }
                .onFailure {
                    // Rethrown so that cancelling the start is not turned into an error message.
                    if (it is kotlinx.coroutines.CancellationException) throw it
                    aiBusy.value = false
                    message.value = it.message ?: "Не удалось отправить запрос"
                }
        }
    }

    // Раздать индивидуальные задания по уроку.
    fun applyIndividualHomework(lessonId: Long, items: List<IndividualHwItem>, onDone: () -> Unit) =
        viewModelScope.launch {
            runCatching { repo.applyIndividualHomework(lessonId, items) }
                .onSuccess { message.value = "Индивидуальные задания розданы: $it"; onDone() }
                .onFailure { message.value = it.message ?: "Не удалось раздать задания" }
        }

    /**
     * pairs is shared eagerly, so its value is filled even with no collectors. If the pair is
     * unknown, grade is empty, and the draft starts with one blank question.
     */
    fun newDraft(pair: String) { val p = pairs.value.find { it.key == pair }
        openDraft(TaskDraft(pair = pair, grade = p?.className ?: "", questions = listOf(DraftQ.blank("one"))), dirty = true) }

    // Загрузить полное задание с сервера и открыть в редакторе. Возвращает false при ошибке (тост уже показан).
    private suspend fun loadDraftFromServer(taskId: Long): Boolean {
        // The draft is tied to the currently selected pair, not to the task's own pair.
        runCatching { repo.loadTaskFull(taskId) }
            .onSuccess { t -> openDraft(TaskDraft.fromItems(t.id, selectedPair.value, t.title.orEmpty(), t.topic.orEmpty(),
                t.grade.orEmpty(), t.questions.orEmpty(), t.editable,
                if (t.editable) "" else "Задание другого автора (${t.author.orEmpty()}) — только просмотр. Сделайте копию, чтобы изменить."), dirty = false) }
            .onFailure { message.value = it.message ?: "Не удалось открыть задание"; return false }
        return true
    }
}
