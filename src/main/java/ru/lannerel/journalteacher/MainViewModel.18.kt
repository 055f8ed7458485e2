package ru.lannerel.journalteacher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.AdminClassesResponse
import ru.lannerel.journalteacher.data.JournalRepository

class MainViewModel(
    application: Application,
    val repo: JournalRepository
) : AndroidViewModel(application) {
    /**
     * Holds an empty response until the first successful load. A failed reload leaves the previous
     * list in place.
     */
    private val _adminClasses = MutableStateFlow(AdminClassesResponse())

    fun setAdminUserActive(userId: Long, active: Boolean) = viewModelScope.launch {
        // Non-admin roles return silently and set no message. The match is on the exact string
        // "admin".
        if (userRole.value != "admin") return@launch
        // Errors surface only through message. The fixed text is used when the exception carries
        // no message.
        runCatching { repo.setAdminUserActive(userId, active) }.fold(
            onSuccess = {
                message.value = if (active) "Учётная запись включена" else "Учётная запись отключена"
                refreshAdminUsers()
                refreshAdminDashboard()
            },
            onFailure = { message.value = it.message ?: "Не удалось изменить статус" }
        )
    }

    /**
     * A successful reset only sets a message and reloads no lists.
     */
    fun resetAdminUserPassword(userId: Long, password: String) = viewModelScope.launch {
        if (userRole.value != "admin") return@launch
        runCatching { repo.resetAdminUserPassword(userId, password) }.fold(
            onSuccess = { message.value = "Пароль изменён. Пользователю потребуется войти заново." },
            onFailure = { message.value = it.message ?: "Не удалось изменить пароль" }
        )
    }

    fun refreshAdminClasses() = viewModelScope.launch {
        if (userRole.value != "admin") return@launch
        runCatching { repo.loadAdminClasses() }.fold(
            onSuccess = { _adminClasses.value = it },
            onFailure = { message.value = it.message ?: "Не удалось получить классы" }
        )
    }

    fun saveAdminClass(classId: Long, name: String, teacherUserId: Long) = viewModelScope.launch {
        if (userRole.value != "admin") return@launch
        runCatching { repo.saveAdminClass(classId, name, teacherUserId) }.fold(
            onSuccess = {
                message.value = "Класс сохранён"
                refreshAdminClasses()
                refreshAdminDashboard()
                repo.refreshPairs()
            },
            onFailure = { message.value = it.message ?: "Не удалось сохранить класс" }
        )
    }

    fun addAdminClass(name: String, teacherUserId: Long) = viewModelScope.launch {
        if (userRole.value != "admin") return@launch
        runCatching { repo.addAdminClass(name, teacherUserId) }.fold(
            onSuccess = {
                message.value = "Класс создан"
                refreshAdminClasses()
                refreshAdminDashboard()
                repo.refreshPairs()
            },
            onFailure = { message.value = it.message ?: "Не удалось создать класс" }
        )
    }

}
