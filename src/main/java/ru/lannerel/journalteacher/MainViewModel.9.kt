package ru.lannerel.journalteacher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.lannerel.journalteacher.data.JournalRepository
import ru.lannerel.journalteacher.data.TaskDetailDto
import ru.lannerel.journalteacher.data.TaskDto

// Task and question actions run in the view model scope, report failures through
// the message flow and reload the task data afterwards.
class MainViewModel(application: Application) : AndroidViewModel(application) {
    val repo = JournalRepository(application)

    /**
     * StateFlow skips a value equal to the current one, so repeating the same text back to back is
     * not emitted again.
     */
    val message = MutableStateFlow<String?>(null)

    private val _taskList = MutableStateFlow<List<TaskDto>?>(null)
    val taskList = _taskList.asStateFlow()

    // Pair of the last loaded task list, reused when the list is reloaded without one.
    private var taskPair: String = ""

    /**
     * The default is read when the call is made, so loadTasks() with no argument reloads whichever
     * pair was last requested.
     */
    fun loadTasks(pair: String = taskPair): Job =
        viewModelScope.launch {
            taskPair = pair
            // Null first, so collectors see a loading state instead of the previous pair's list
            // while the request runs.
            _taskList.value = null
            _taskList.value = repo.listTasks(pair)
        }

    private val _taskDetail = MutableStateFlow<TaskDetailDto?>(null)
    val taskDetail = _taskDetail.asStateFlow()
    fun loadTaskDetail(taskId: Long): Job =
        viewModelScope.launch {
            _taskDetail.value = null
            _taskDetail.value = repo.getTaskDetail(taskId)
        }

    fun createTask(pair: String, title: String, topic: String, grade: String): Job =
        viewModelScope.launch {
            val id = try {
                repo.createTask(pair, title, topic, grade)
            } catch (e: Throwable) {
                // The fallback covers exceptions without a message; return@launch skips the reload
                // below.
                message.value = e.message ?: "Не удалось создать задание"; return@launch
            }
            // Both loads launch as separate jobs and are not awaited, so the list and the detail
            // may arrive in either order.
            loadTasks(pair)
            loadTaskDetail(id)
        }

    fun saveTask(taskId: Long, title: String, topic: String, grade: String): Job =
        viewModelScope.launch {
            try {
                repo.saveTask(taskId, title, topic, grade)
            } catch (e: Throwable) {
                message.value = e.message ?: "Не удалось сохранить задание"; return@launch
            }
            message.value = "Задание сохранено"
            loadTaskDetail(taskId)
            loadTasks()
        }

    fun deleteTask(taskId: Long): Job =
        viewModelScope.launch {
            try {
                repo.deleteTask(taskId)
            } catch (e: Throwable) {
                message.value = e.message ?: "Не удалось удалить задание"; return@launch
            }
            // The deleted task's detail is cleared rather than reloaded.
            _taskDetail.value = null
            loadTasks()
        }

    fun addQuestion(taskId: Long, kind: String): Job =
        viewModelScope.launch {
            try {
                repo.addQuestion(taskId, kind)
            } catch (e: Throwable) {
                message.value = e.message ?: "Не удалось добавить вопрос"; return@launch
            }
            loadTaskDetail(taskId)
        }

    fun saveQuestion(taskId: Long, questionId: Long, text: String, body: String, points: Int): Job =
        viewModelScope.launch {
            try {
                // The repository call needs only the question id; taskId is used just to reload
                // the detail.
                repo.saveQuestion(questionId, text, body, points)
            } catch (e: Throwable) {
                message.value = e.message ?: "Не удалось сохранить вопрос"; return@launch
            }
            loadTaskDetail(taskId)
        }

    fun deleteQuestion(taskId: Long, questionId: Long): Job =
        viewModelScope.launch {
            try {
                repo.deleteQuestion(questionId)
            } catch (e: Throwable) {
                message.value = e.message ?: "Не удалось удалить вопрос"; return@launch
            }
            loadTaskDetail(taskId)
        }
}
