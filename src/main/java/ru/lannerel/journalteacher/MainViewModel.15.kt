package ru.lannerel.journalteacher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.JournalRepository

// Builder actions: open a task in the draft builder, copy a task into the teacher's own set,
// and parse pasted text into a draft.
// Members of this class used here and declared elsewhere:
//   val pairs: StateFlow<List<PairEntity>>
//   val builderBusy: MutableStateFlow<Boolean>
//   val builderDirty: MutableStateFlow<Boolean>
//   fun loadTasks(s: String? = null): Job
//   private suspend fun loadDraftFromServer(taskId: Long): Boolean
class MainViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    val repo = JournalRepository(application)

    val message = MutableStateFlow<String?>(null)

    val builderDraft = MutableStateFlow(TaskDraft.empty())

    fun openTaskInBuilder(taskId: Long, onReady: () -> Unit): Job =
        viewModelScope.launch {
            // Runs on the main dispatcher, so the check and set happen before any suspension and a
            // second tap while busy is dropped.
            if (builderBusy.value) return@launch
            builderBusy.value = true
            try {
                if (loadDraftFromServer(taskId)) onReady()
            } finally {
                builderBusy.value = false
            }
        }

    /** Копирует задание себе и открывает копию в конструкторе. */
    fun copyTaskToMine(taskId: Long, onReady: () -> Unit): Job =
        viewModelScope.launch {
            if (builderBusy.value) return@launch
            builderBusy.value = true
            try {
                runCatching { repo.copyTask(taskId) }.onSuccess { newId ->
                    message.value = "Копия создана — теперь её можно изменить"
                    // Returns a Job that is not awaited, so the list refresh runs alongside the
                    // draft load.
                    loadTasks()
                    // onReady runs only if the new copy's draft loaded; the copy exists either
                    // way.
                    if (loadDraftFromServer(newId)) onReady()
                }.onFailure {
                    message.value = it.message ?: "Не удалось скопировать задание"
                }
            } finally {
                builderBusy.value = false
            }
        }

    /** Разобрать текст задания в драфт конструктора. */
    fun parseTextToDraft(pair: String, text: String, mode: String, onReady: () -> Unit): Job =
        viewModelScope.launch {
            builderBusy.value = true
            runCatching { repo.parseTaskText(text, mode) }.onSuccess { r ->
                val qs = r.questions ?: emptyList()
                if (qs.isEmpty()) {
                    message.value = "В тексте не нашлось вопросов. Проверьте формат или выберите другой режим."
                    // Only the onSuccess lambda is left here, so busy is still cleared below; the
                    // draft stays unchanged and onReady is not called.
                    return@onSuccess
                }
                // The title follows only the first question's kind, even if later ones differ.
                val kind = qs.first().kind
                val title = if (kind == "match") "Словарь: соедини пары" else "Новое задание"
                builderDirty.value = true
                builderDraft.value = TaskDraft.fromItems(
                    pair = pair,
                    title = title,
                    description = "",
                    className = pairs.value.find { it.key == pair }?.className ?: "",
                    items = qs,
                    note = "Распознано из текста: ${r.kind ?: ""} — проверьте перед сохранением",
                )
                onReady()
            }.onFailure {
                message.value = it.message ?: "Не удалось распознать текст"
            }
            builderBusy.value = false
        }

}
