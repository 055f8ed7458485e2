package ru.lannerel.journalteacher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.JournalRepository
import ru.lannerel.journalteacher.data.MaterialDto
import ru.lannerel.journalteacher.data.NewsDto

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val repo = JournalRepository(Prefs(application))
    val message = MutableStateFlow<String?>(null)
    val selectedPair = MutableStateFlow("")
    private val _news = MutableStateFlow<List<NewsDto>>(emptyList())
    private val _materials = MutableStateFlow<List<MaterialDto>>(emptyList())

    companion object

    fun saveDraft(draft: TaskDraft, onSaved: (Long) -> Unit) = viewModelScope.launch {
        builderBusy.value = true
        val dtos = draft.questions.map { it.toItem() }
        runCatching {
            // A positive id updates the existing task. Zero or below creates a new one, and only
            // creation passes the pair and variant fields.
            if (draft.id > 0) repo.updateTaskFull(draft.id, draft.title, draft.topic, draft.grade, dtos)
            else repo.createTaskFull(draft.pair, draft.title, draft.topic, draft.grade, dtos, draft.variantGroup, draft.variantLabel)
        }.onSuccess { result ->
            val details = result.skipped.takeIf { it > 0 }?.let { ". Не заполнено и пропущено: $it" }.orEmpty()
            // The skipped count is added only when above zero, e.g. saved 5, skipped 2 gives
            // "вопросов 5. Не заполнено и пропущено: 2".
            message.value = "Задание сохранено: вопросов ${result.saved}$details"
            closeDraft()
            // A blank draft pair falls back to the currently selected pair.
            loadTasks(draft.pair.ifBlank { selectedPair.value })
            onSaved(result.task_id)
        }.onFailure { message.value = it.message ?: "Не удалось сохранить задание" }
        // Runs after both success and failure, because runCatching keeps errors inside the
        // coroutine.
        builderBusy.value = false
    }

    fun addNews(title: String, body: String, pinned: Boolean) = viewModelScope.launch {
        runCatching { repo.addNews(title, body, pinned) }
            .onSuccess { message.value = "Новость опубликована"; refreshNews() }
            .onFailure { message.value = it.message ?: "Не удалось опубликовать новость" }
    }

    /**
     * On success the item is removed from the local list instead of being reloaded.
     */
    fun deleteNews(id: Long) = viewModelScope.launch {
        runCatching { repo.deleteNews(id) }
            .onSuccess { _news.value = _news.value.filterNot { it.id == id }; message.value = "Новость удалена" }
            .onFailure { message.value = it.message ?: "Не удалось удалить новость" }
    }

    /**
     * The default is read from selectedPair at each call.
     */
    fun refreshHistory(pair: String = selectedPair.value) = viewModelScope.launch { loadHistory(pair) }

    fun refreshMaterials() = viewModelScope.launch {
        runCatching { repo.loadMaterials() }
            .onSuccess { _materials.value = it }
            .onFailure { message.value = it.message ?: "Не удалось получить материалы" }
    }
}
