package ru.lannerel.journalteacher.data

class JournalRepository(private val dao: JournalDao, private val prefs: AppPrefs) {

    /**
     * Volatile so other threads read the latest pair.
     */
    @Volatile private var lastRejected: Pair<Int, String>? = null

    // Pushes pending marks and lesson operations to the server, applies the server's answer,
    // clears what was accepted or rejected, and records the last rejection.
    suspend fun sync(pair: String, period: Long): Result<Int> = runCatching {
        // Without a token, pair or period this succeeds with 0 and sends nothing; the Result fails
        // only on the error paths below.
        if (prefs.token.isBlank() || pair.isBlank() || period == 0L) return@runCatching 0
        val ops = dao.pending()
        val lessonOps = dao.pendingLessonOps()
        val response = api().sync(
            SyncRequest(
                token = prefs.token,
                ops = ops.map { SyncOpDto(it.opId, it.lessonId, it.studentId, it.value) },
                lesson_ops = lessonOps.map {
                    LessonSyncOpDto(
                        it.opId, it.kind, it.pairKey, it.periodId,
                        it.lessonId, it.date, it.topic, it.homework
                    )
                },
                pull = PullDto(pair, period)
            )
        )
        val body = response.body()
        // Checked before the success test so any 401 clears the stored login, even when a body
        // came back.
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (!response.isSuccessful || body == null || !body.ok) {
            error(body?.error ?: httpError("Синхронизация", response.code(), response.errorBody()?.string()))
        }

        // 1) Уточняем уроки: локальный отрицательный id заменяем на выданный сервером реальный.
        val lessonOkIds = mutableListOf<String>()
        for (lr in body.lesson_results) {
            if (!lr.ok) continue
            lessonOkIds.add(lr.op_id)
            if (lr.kind == "add" && lr.local_lesson_id < 0 && lr.lesson_id > 0) {
                remapLocalLesson(lr.local_lesson_id, lr.lesson_id)
            }
        }
        if (lessonOkIds.isNotEmpty()) dao.deletePendingLessonOps(lessonOkIds)

        // 2) Отклонённые сервером операции с уроками и с оценками.
        val rejectedLessonResults = body.lesson_results.filter { !it.ok }
        val rejected = body.results.filter { !it.ok }
        // Если сервер отклонил добавление нового урока, удаляем локальный
        // офлайн-урок вместе с его оценками.
        if (rejectedLessonResults.isNotEmpty()) {
            val badIds = rejectedLessonResults.map { it.op_id }
            // Only offline adds (negative local id) are undone here; rejected edits of existing
            // lessons just lose their queued operation.
            val badAdds = lessonOps.filter { it.opId in badIds && it.kind == "add" && it.lessonId < 0 }
            for (la in badAdds) {
                dao.deletePendingMarksForLesson(la.lessonId)
                dao.deleteMarksForLesson(la.pairKey, la.lessonId)
                dao.deleteLesson(la.pairKey, la.lessonId)
            }
            dao.deletePendingLessonOps(badIds)
        }

        // 3) Чистим принятые/отклонённые операции с оценками.
        val okIds = body.results.filter { it.ok }.map { it.op_id }
        if (okIds.isNotEmpty()) dao.deletePending(okIds)
        // Rejected mark operations are dropped, not retried; only their count and first error
        // survive in lastRejected.
        if (rejected.isNotEmpty()) dao.deletePending(rejected.map { it.op_id })

        // 4) Запоминаем, сколько и почему операции отклонил сервер.
        val firstErr = (rejected.firstOrNull()?.error)
            ?: rejectedLessonResults.firstOrNull()?.error
        // Overwritten on every sync, with (0, "") when nothing was rejected; a mark error is
        // preferred over a lesson error.
        lastRejected = (rejected.size + rejectedLessonResults.size) to (firstErr.orEmpty())

        body.journal?.let { applyJournal(it) }
        body.applied
    }

}
