package ru.lannerel.journalteacher.data

class JournalRepository(
    private val prefs: AppPrefs,
) {

    /**
     * Built from the current prefs.baseUrl on every call.
     */
    private fun api(): JournalApi = Net.api(prefs.baseUrl)

    /**
     * Blank or missing raw text gives only the action and code, e.g. "Результаты: HTTP 500";
     * longer text is cut to 1000 characters.
     */
    private fun httpError(action: String, code: Int, raw: String? = null): String {
        val clean = raw?.takeIf { it.isNotBlank() }?.take(1000)
        return if (clean.isNullOrBlank()) "$action: HTTP $code" else "$action: HTTP $code. $clean"
    }

    /**
     * The logout call reads prefs.baseUrl before clearAuth runs; if logout throws, clearAuth is
     * not reached and stored auth stays.
     */
    suspend fun forceLogout() {
        Net.api(prefs.baseUrl).logout()
        prefs.clearAuth()
    }

    suspend fun register(
        baseUrl: String,
        login: String,
        password: String,
        role: String,
        displayName: String,
    ): AuthResponse {
        // Trailing slashes are stripped, so " host/ " becomes "host".
        val safeBase = baseUrl.trim().trimEnd('/')
        val normalizedLogin = login.trim()
        // Role matching ignores case and spaces: "Teacher " becomes "teacher". The password is not
        // trimmed, so its spaces are kept.
        val normalizedRole = role.trim().lowercase()
        if (safeBase.isBlank() || normalizedLogin.isBlank() || password.isBlank()) {
            throw IllegalStateException("Укажите адрес сервера, логин и пароль")
        }
        if (normalizedRole != "student" && normalizedRole != "teacher") {
            throw IllegalStateException("Роль должна быть student или teacher")
        }
        // Uses safeBase rather than prefs.baseUrl because nothing has been saved yet.
        val r = Net.api(safeBase).register(
            RegisterRequest(
                login = normalizedLogin,
                password = password,
                role = normalizedRole,
                displayName = displayName.trim(),
            ),
        )
        val b = r.body()
        // A server error message takes priority over the generic HTTP message.
        if (!r.isSuccessful || b == null || !b.ok) {
            throw IllegalStateException(b?.error ?: httpError("Регистрация не удалась", r.code(), r.errorBody()?.string()))
        }
        // Auth is saved only after a successful reply, and the base URL with it, so later api()
        // calls go to this server.
        prefs.saveAuth(
            baseUrl = safeBase,
            token = b.token,
            sid = b.sid,
            role = b.role,
            login = b.login,
            displayName = b.displayName,
        )
        return b
    }

    suspend fun deleteTask(taskId: Long) {
        val r = api().taskDelete(TaskDeleteRequest(prefs.token, taskId))
        val b = r.body()
        if (!r.isSuccessful || b == null || !b.ok) {
            throw IllegalStateException(b?.error ?: httpError("Удаление задания", r.code(), r.errorBody()?.string()))
        }
    }

    suspend fun addQuestion(taskId: Long, kind: String) {
        val r = api().questionAdd(QuestionAddRequest(prefs.token, taskId, kind))
        val b = r.body()
        if (!r.isSuccessful || b == null || !b.ok) {
            throw IllegalStateException(b?.error ?: httpError("Добавление вопроса", r.code(), r.errorBody()?.string()))
        }
    }

    suspend fun saveQuestion(questionId: Long, text: String, body: String, points: Int) {
        val r = api().questionSave(
            QuestionSaveRequest(prefs.token, questionId, text, body, points),
        )
        val b = r.body()
        if (!r.isSuccessful || b == null || !b.ok) {
            throw IllegalStateException(b?.error ?: httpError("Сохранение вопроса", r.code(), r.errorBody()?.string()))
        }
    }

    suspend fun deleteQuestion(questionId: Long) {
        val r = api().questionDelete(QuestionDeleteRequest(prefs.token, questionId))
        val b = r.body()
        if (!r.isSuccessful || b == null || !b.ok) {
            throw IllegalStateException(b?.error ?: httpError("Удаление вопроса", r.code(), r.errorBody()?.string()))
        }
    }

    suspend fun issueTask(
        pair: String,
        taskId: Long,
        opens: String,
        closes: String,
        minutes: Int,
        attempts: Int,
        shuffle: Boolean,
        showAnswers: Boolean,
        strictTime: Boolean,
        oneByOne: Boolean,
    ): TaskIssueResponse {
        val r = api().issueTask(
            TaskIssueRequest(
                token = prefs.token,
                subject = pair,
                taskId = taskId,
                openAt = opens,
                dueAt = closes,
                timeLimitMinutes = minutes,
                attemptLimit = attempts,
                shuffleQuestions = shuffle,
                showCorrectAnswers = showAnswers,
                strictTimeLimit = strictTime,
                oneByOne = oneByOne,
            ),
        )
        val b = r.body()
        // 401 is checked before the general failure test, so stored auth is cleared and the
        // server's error text is not shown.
        if (r.code() == 401) {
            prefs.clearAuth()
            throw IllegalStateException("Нужно войти заново")
        }
        if (!r.isSuccessful || b == null || !b.ok) {
            throw IllegalStateException(b?.error ?: httpError("Выдача задания", r.code(), r.errorBody()?.string()))
        }
        return b
    }

    /**
     * An empty pair is sent as-is as subjectFilter.
     */
    suspend fun loadIssues(pair: String = ""): List<IssueDto> {
        val r = api().issues(IssuesRequest(token = prefs.token, subjectFilter = pair))
        val b = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            throw IllegalStateException("Нужно войти заново")
        }
        if (!r.isSuccessful || b == null || !b.ok) {
            throw IllegalStateException(b?.error ?: httpError("Выданные задания", r.code(), r.errorBody()?.string()))
        }
        return b.issues
    }

    suspend fun loadIssueResults(issueId: Long): IssueResultsResponse {
        val r = api().issueResults(IssueResultsRequest(token = prefs.token, issueId = issueId))
        val b = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            throw IllegalStateException("Нужно войти заново")
        }
        if (!r.isSuccessful || b == null || !b.ok) {
            throw IllegalStateException(b?.error ?: httpError("Результаты", r.code(), r.errorBody()?.string()))
        }
        return b
    }

    suspend fun loadSubmission(submissionId: Long): SubmissionDetailDto {
        val r = api().submissionView(SubmissionViewRequest(token = prefs.token, submissionId = submissionId))
        val b = r.body()
        if (r.code() == 401) {
            prefs.clearAuth()
            throw IllegalStateException("Нужно войти заново")
        }
        // A reply marked ok but without a submission is treated as a failure.
        val item = b?.submission
        if (!r.isSuccessful || b == null || !b.ok || item == null) {
            throw IllegalStateException(b?.error ?: httpError("Работа ученика", r.code(), r.errorBody()?.string()))
        }
        return item
    }

}
