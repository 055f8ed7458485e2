package ru.lannerel.journalteacher.data

import android.content.Context

// Suspend network calls for materials, the homeroom class, profile, password and tasks.
// Most calls sign out on HTTP 401; every call otherwise throws an error built from the
// server message or the HTTP details.
// Members used here but declared elsewhere in the class:
//   private fun api(): JournalApi
//   private fun httpError(action: String, code: Int, raw: String?): String
class JournalRepository(context: Context) {
    private val prefs: AppPrefs

    suspend fun deleteMaterial(materialId: Long) {
        val r = api().deleteMaterial(MaterialDeleteRequest(prefs.token, materialId))
        val b = r.body()
        // Checked before the generic failure so that an expired session also clears stored auth.
        // error() throws IllegalStateException.
        if (r.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!r.isSuccessful || b == null || !b.ok) {
            // The server's error text wins. The HTTP code and error body are only a fallback.
            error(b?.error ?: httpError("Удаление материала", r.code(), r.errorBody()?.string()))
        }
    }

    suspend fun loadMyClass(classId: Long = 0L, periodId: Long = 0L): MyClassResponse {
        val r = api().myClass(MyClassRequest(prefs.token, classId, periodId))
        val b = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!r.isSuccessful || b == null || !b.ok) error(b?.error ?: httpError("Классное руководство", r.code(), r.errorBody()?.string()))
        return b
    }

    suspend fun loadProfile(): ProfileDto {
        val r = api().profile(TokenRequest(prefs.token))
        val b = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        // A null profile counts as failure, which lets the return below be non-null.
        if (!r.isSuccessful || b == null || !b.ok || b.profile == null) {
            error(b?.error ?: httpError("Профиль", r.code(), r.errorBody()?.string()))
        }
        return b.profile
    }

    suspend fun changePassword(old: String, newPassword: String) {
        val r = api().password(PasswordRequest(prefs.token, old, newPassword))
        val b = r.body()
        // There is no 401 branch here, so an expired session gets the generic error and stored
        // auth is kept.
        if (!r.isSuccessful || b == null || !b.ok) {
            error(b?.error ?: httpError("Пароль", r.code(), r.errorBody()?.string()))
        }
        // Runs only after a successful change, so the stored auth is always dropped and the user
        // must sign in again.
        prefs.clearAuth()
    }

    suspend fun loadTasks(pair: String): List<TaskDto> {
        val r = api().tasks(TasksRequest(prefs.token, pair))
        val b = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!r.isSuccessful || b == null || !b.ok) error(b?.error ?: httpError("Сборник заданий", r.code(), r.errorBody()?.string()))
        return b.tasks
    }

    suspend fun loadTaskDetail(taskId: Long): TaskDetailDto {
        val r = api().taskGet(TaskGetRequest(prefs.token, taskId))
        val b = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!r.isSuccessful || b == null || !b.ok || b.task == null) error(b?.error ?: httpError("Редактор задания", r.code(), r.errorBody()?.string()))
        return b.task
    }

    suspend fun createTask(pair: String, title: String, topic: String, grade: String): Long {
        val r = api().taskCreate(TaskCreateRequest(prefs.token, pair, title, topic, grade))
        val b = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        // A task_id of 0 counts as failure even when ok is true, so callers never get 0.
        if (!r.isSuccessful || b == null || !b.ok || b.task_id == 0L) error(b?.error ?: httpError("Создание задания", r.code(), r.errorBody()?.string()))
        return b.task_id
    }

    suspend fun saveTask(taskId: Long, title: String, topic: String, grade: String) {
        val r = api().taskSave(TaskSaveRequest(prefs.token, taskId, title, topic, grade))
        val b = r.body()
        // A 401 is not handled separately here either, so stored auth is not cleared.
        if (!r.isSuccessful || b == null || !b.ok) error(b?.error ?: httpError("Сохранение задания", r.code(), r.errorBody()?.string()))
    }

}
