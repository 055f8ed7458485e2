package ru.lannerel.journalteacher.data

class JournalRepository(private val prefs: AppPrefs) {

    suspend fun transferIssueMarks(issueId: Long, lessonId: Long): IssueTransferResponse {
        val response = api().issueToJournal(
            IssueTransferRequest(
                token = prefs.token,
                issue_id = issueId,
                lesson_id = lessonId
            )
        )
        // The body is read before the status checks so that the server's own error text can be
        // shown when it sends one.
        val body = response.body()
        // The 401 check comes before the generic failure check, so stored auth is always cleared
        // on an expired token, even if a body was parsed.
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!response.isSuccessful || body == null || !body.ok) {
            // The server's error message wins. The HTTP-based text is used only when there is no
            // body or the body has no error.
            error(body?.error ?: httpError("Перенос оценок", response.code(), response.errorBody()?.string()))
        }
        return body
    }

    suspend fun loadNews(): List<NewsDto> {
        val response = api().news(TokenRequest(prefs.token))
        val body = response.body()
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!response.isSuccessful || body == null || !body.ok) {
            error(body?.error ?: httpError("Новости", response.code(), response.errorBody()?.string()))
        }
        return body.news
    }

    suspend fun setIssueRevoked(issueId: Long, revoked: Boolean): IssueActionResponse {
        val response = api().issueRevoke(IssueRevokeRequest(prefs.token, issueId, revoked))
        val body = response.body()
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!response.isSuccessful || body == null || !body.ok) {
            error(body?.error ?: httpError("Отзыв задания", response.code(), response.errorBody()?.string()))
        }
        return body
    }

    suspend fun deleteIssue(issueId: Long): IssueActionResponse {
        val response = api().issueDelete(IssueActionRequest(prefs.token, issueId))
        val body = response.body()
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        // A 404 is treated as a successful delete
        if (response.code() == 404) {
            // Checked before the generic failure check, which would otherwise throw. The
            // synthesized response carries only ok and the requested id.
            return IssueActionResponse(ok = true, issue_id = issueId)
        }
        if (!response.isSuccessful || body == null || !body.ok) {
            error(body?.error ?: httpError("Удаление задания", response.code(), response.errorBody()?.string()))
        }
        return body
    }

    suspend fun loadReport(pair: String, period: Long): ReportResponse {
        val response = api().report(ReportRequest(prefs.token, pair, period))
        val body = response.body()
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!response.isSuccessful || body == null || !body.ok) {
            error(body?.error ?: httpError("Ведомость", response.code(), response.errorBody()?.string()))
        }
        return body
    }

    /**
     * Returns nothing. Success means no exception was thrown.
     */
    suspend fun saveFinalMark(studentId: Long, subjectId: Long, periodId: Long, value: String) {
        val response = api().finalMark(FinalMarkRequest(prefs.token, studentId, subjectId, periodId, value))
        val body = response.body()
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!response.isSuccessful || body == null || !body.ok) {
            error(body?.error ?: httpError("Итоговая оценка", response.code(), response.errorBody()?.string()))
        }
    }

    suspend fun reportWorkPresence(submission: String, away: Boolean) {
        // A blank submission sends no request at all.
        if (submission.isBlank()) return
        // Best effort: any failure is ignored
        runCatching {
            // away selects the leave endpoint, otherwise the focus endpoint is called.
            if (away) {
                api().workLeave(WorkPresenceRequest(prefs.token, submission))
            } else {
                api().workFocus(WorkPresenceRequest(prefs.token, submission))
            }
        }
    }
}
