package ru.lannerel.journalteacher.data

/**
 * Every call sends the stored token. Any failure is raised as IllegalStateException, preferring
 * the server's error text over the HTTP-status message.
 */
class JournalRepository(private val prefs: AppPrefs) {
    suspend fun loadLearnerIssues(): List<LearnerIssueDto> {
        val r = api().learnerIssues(TokenRequest(prefs.token))
        val b = r.body()
        // This is checked before the success test so that a 401 clears stored auth and gives the
        // re-login message instead of the generic error.
        if (r.code() == 401) { prefs.clearAuth(); throw IllegalStateException("Нужно войти заново") }
        // b?.ok != true also rejects a missing body. Past this throw b is non-null, so b.issues
        // needs no null check.
        if (!r.isSuccessful || b?.ok != true) throw IllegalStateException(b?.error ?: httpError("Задания", r.code(), r.errorBody()?.string()))
        return b.issues
    }

    suspend fun startLearnerWork(issueId: Long): LearnerWorkDto {
        val r = api().learnerWorkStart(LearnerWorkStartRequest(prefs.token, issueId))
        val b = r.body()
        if (r.code() == 401) { prefs.clearAuth(); throw IllegalStateException("Нужно войти заново") }
        // The work == null test lets the return below yield a non-null LearnerWorkDto.
        if (!r.isSuccessful || b?.ok != true || b.work == null) throw IllegalStateException(b?.error ?: httpError("Открытие задания", r.code(), r.errorBody()?.string()))
        return b.work
    }

    /**
     * issue_id and submission are read from the work, so pass the one that startLearnerWork
     * returned.
     */
    suspend fun submitLearnerWork(work: LearnerWorkDto, answers: Map<String, Any?>): LearnerWorkResultDto {
        val r = api().learnerWorkSubmit(LearnerWorkSubmitRequest(prefs.token, work.issue_id, work.submission, answers))
        val b = r.body()
        if (r.code() == 401) { prefs.clearAuth(); throw IllegalStateException("Нужно войти заново") }
        if (!r.isSuccessful || b?.ok != true || b.result == null) throw IllegalStateException(b?.error ?: httpError("Отправка задания", r.code(), r.errorBody()?.string()))
        return b.result
    }



    suspend fun loadAdminDashboard(): AdminDashboardDto {
        val r = api().adminDashboard(TokenRequest(prefs.token))
        val b = r.body()
        if (r.code() == 401) { prefs.clearAuth(); throw IllegalStateException("Нужно войти заново") }
        if (!r.isSuccessful || b?.ok != true || b.dashboard == null) throw IllegalStateException(b?.error ?: httpError("Панель администратора", r.code(), r.errorBody()?.string()))
        return b.dashboard
    }

    suspend fun loadAdminUsers(role: String = "all"): List<AdminUserDto> {
        val r = api().adminUsers(AdminUsersRequest(prefs.token, role))
        val b = r.body()
        if (r.code() == 401) { prefs.clearAuth(); throw IllegalStateException("Нужно войти заново") }
        if (!r.isSuccessful || b?.ok != true) throw IllegalStateException(b?.error ?: httpError("Пользователи", r.code(), r.errorBody()?.string()))
        return b.users
    }

    suspend fun setAdminUserActive(userId: Long, active: Boolean) {
        val r = api().adminUserState(AdminUserStateRequest(prefs.token, userId, active))
        val b = r.body()
        if (!r.isSuccessful || b?.ok != true) throw IllegalStateException(b?.error ?: httpError("Статус пользователя", r.code(), r.errorBody()?.string()))
    }

    suspend fun resetAdminUserPassword(userId: Long, password: String) {
        val r = api().adminUserPassword(AdminUserPasswordRequest(prefs.token, userId, password))
        val b = r.body()
        if (!r.isSuccessful || b?.ok != true) throw IllegalStateException(b?.error ?: httpError("Сброс пароля", r.code(), r.errorBody()?.string()))
    }

    suspend fun loadAdminClasses(): AdminClassesResponse {
        val r = api().adminClasses(TokenRequest(prefs.token))
        val b = r.body()
        if (r.code() == 401) { prefs.clearAuth(); throw IllegalStateException("Нужно войти заново") }
        if (!r.isSuccessful || b?.ok != true) throw IllegalStateException(b?.error ?: httpError("Классы", r.code(), r.errorBody()?.string()))
        // The whole response is returned rather than one field of it.
        return b
    }

}
