package ru.lannerel.journalteacher.data

// Calls to the school API for admin passwords, hiding and reissuing issues,
// variants, and the diary. Helpers used here and declared elsewhere in this class:
//   private fun api(): JournalApi
//   private fun httpError(action: String, code: Int, raw: String?): String
//   fun buildParams(vararg pairs: Pair<String, Any?>): Map<String, Any?>
//   private suspend fun <T> call(action: String, ok: (T) -> Boolean, err: (T) -> String, block: suspend (FullApi) -> Response<T>): T
//   private suspend fun okCall(action: String, block: suspend (FullApi) -> Response<OkDto>)
class JournalRepository(
    private val prefs: AppPrefs,
) {
    /** Пароль администратора для пользователя с данным id. */
    suspend fun adminPassword(id: Long) = call(
        action = "Пароль администратора",
        ok = { it.ok },
        err = { it.error },
    ) { api -> api.adminPassword(buildParams("user_id" to id)) }

    /**
     * Only success matters here, so okCall returns no payload.
     */
    suspend fun hideIssue(issueId: Long, hidden: Boolean) =
        okCall("Скрыть задание") { api ->
            api.issueHide(buildParams("issue_id" to issueId, "hidden" to hidden))
        }

    /** Выдать задание снова. */
    suspend fun reissue(
        issueId: Long,
        opens: String,
        closes: String,
        minutes: Int,
        attempts: Int,
        shuffle: Boolean,
        showAnswers: Boolean,
        strictTime: Boolean,
        oneByOne: Boolean,
        onlyMissing: Boolean,
        hideOld: Boolean,
    ) = call(
        action = "Выдать снова",
        ok = { it.ok },
        err = { it.error },
    ) { api ->
        api.issueReissue(
            buildParams(
                "issue_id" to issueId,
                "opens" to opens,
                "closes" to closes,
                "minutes" to minutes,
                "attempts" to attempts,
                "shuffle" to shuffle,
                "show_answers" to showAnswers,
                "strict_time" to strictTime,
                "one_by_one" to oneByOne,
                "only_missing" to onlyMissing,
                "hide_old" to hideOld,
            ),
        )
    }

    // --- Варианты задания ---

    suspend fun startVariant(taskId: Long, pair: String): Long {
        // A reply that says ok but has job_id of zero or less counts as a failure, so the returned
        // id is always positive.
        val resp = call(
            action = "Вариант задания",
            ok = { it.ok && it.job_id > 0 },
            err = { it.error },
        ) { api -> api.variantStart(buildParams("task_id" to taskId, "pair" to pair)) }
        return resp.job_id
    }

    suspend fun variants(group: String, pair: String) = call(
        action = "Варианты",
        ok = { it.ok },
        err = { it.error },
    ) { api -> api.variants(buildParams("group" to group, "pair" to pair)) }

    suspend fun issueVariants(
        group: String,
        pair: String,
        opens: String,
        closes: String,
        minutes: Int,
        attempts: Int,
        shuffle: Boolean,
        showAnswers: Boolean,
        assignment: Map<Long, Long>,
    ) = call(
        action = "Выдача вариантов",
        ok = { it.ok },
        err = { it.error },
    ) { api ->
        val assignList = assignment.entries.map { (studentId, taskId) ->
            mapOf("student_id" to studentId, "task_id" to taskId)
        }
        api.variantsIssue(
            buildParams(
                "group" to group,
                "pair" to pair,
                "opens" to opens,
                "closes" to closes,
                "minutes" to minutes,
                "attempts" to attempts,
                "shuffle" to shuffle,
                "show_answers" to showAnswers,
                "assignment" to assignList,
            ),
        )
    }

    /** Дневник за выбранный период; при 401 авторизация сбрасывается. */
    suspend fun loadDiary(periodId: Long = 0): DiaryResponse {
        val api = api()
        // A periodId of 0 is sent as it stands; the token comes from prefs on every call.
        val r = api.diary(DiaryRequest(prefs.token, periodId))
        val b = r.body()
        // A 401 is checked before the success test, so an expired token always clears the stored
        // login and throws, whatever the body holds.
        if (r.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (r.isSuccessful && b != null && b.ok) return b
        // The server's own error text wins; with no parsed body, the message is built from the
        // HTTP code and raw error body.
        error(b?.error ?: httpError("Дневник", r.code(), r.errorBody()?.string()))
    }
}
