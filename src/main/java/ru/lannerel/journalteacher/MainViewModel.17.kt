package ru.lannerel.journalteacher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.AdminDashboardDto
import ru.lannerel.journalteacher.data.AdminUserDto
import ru.lannerel.journalteacher.data.JournalRepository
import ru.lannerel.journalteacher.data.MyClassResponse

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = JournalRepository(ApiClient(JournalApp.instance.sessionStore), JournalApp.instance.sessionStore)

    private val message = MutableStateFlow<String?>(null)
    // Материалы
    fun saveMaterial(title: String, body: String, lessonId: Long) = viewModelScope.launch {
        busy.value = true
        runCatching { repo.saveMaterial(title, body, lessonId) }.onSuccess {
            message.value = "Материал сохранён"
            refreshMaterials()
        }.onFailure { message.value = it.message ?: "Не удалось сохранить материал" }
        // Cleared after both success and failure, since runCatching catches the exception.
        busy.value = false
    }

    fun deleteMaterial(id: Long) = viewModelScope.launch {
        runCatching { repo.deleteMaterial(id) }.onSuccess { refreshMaterials() }
            .onFailure { message.value = it.message ?: "Не удалось удалить материал" }
    }

    /**
     * Starts with an empty placeholder so observers never see null. A failed refresh keeps the
     * last loaded value.
     */
    private val _myClass = MutableStateFlow(MyClassResponse(false, null, emptyList(), emptyList(), emptyList(), "", emptyList()))
    fun refreshMyClass(classId: Long = 0, periodId: Long = 0) = viewModelScope.launch {
        runCatching { repo.loadMyClass(classId, periodId) }
            .onSuccess { _myClass.value = it }
            .onFailure { message.value = it.message ?: "Не удалось получить данные класса" }
    }

    private val _adminDashboard = MutableStateFlow<AdminDashboardDto?>(null)
    private val _adminUsers = MutableStateFlow<List<AdminUserDto>>(emptyList())

    fun refreshAdminDashboard() = viewModelScope.launch {
        // Skips non-admins and any call made while a dashboard load is running, so loads never
        // overlap. viewModelScope runs on the main dispatcher, so the check and the set below are
        // not interleaved.
        if (userRole.value != "admin" || adminBusy.value) return@launch
        adminBusy.value = true
        runCatching { repo.loadAdminDashboard() }
            .onSuccess {
                _adminDashboard.value = it
                // Only the dashboard load updates the online flag. A failed load clears it, and
                // other loads leave it as is.
                online.value = true
            }
            .onFailure {
                online.value = false
                message.value = it.message ?: "Не удалось обновить панель администратора"
            }
        adminBusy.value = false
    }

    fun refreshAdminUsers(role: String = "all") = viewModelScope.launch {
        // Unlike the dashboard, this has no busy guard, so repeated calls may overlap.
        if (userRole.value != "admin") return@launch
        runCatching { repo.loadAdminUsers(role) }
            .onSuccess { _adminUsers.value = it }
            .onFailure { message.value = it.message ?: "Не удалось получить пользователей" }
    }

    companion object
}
