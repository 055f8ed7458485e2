package ru.lannerel.journalteacher.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class JournalRepository(
    private val prefs: AppPrefs
) {
    private val _workMarks = MutableStateFlow<Map<Pair<Long, Long>, List<WorkMarkDto>>>(emptyMap())
    val workMarks: StateFlow<Map<Pair<Long, Long>, List<WorkMarkDto>>> = _workMarks
    /**
     * Created on first use with prefs.base as read at that moment; a later change of base does not
     * rebuild this client.
     */
    private val worksInstanceDelegate: Lazy<WorksApi> = lazy { WorksApiFactory.create(prefs.base) }
    private val worksInstance: WorksApi get() = worksInstanceDelegate.value

    suspend fun updateTaskFull(
        taskId: Long,
        title: String,
        topic: String,
        grade: String,
        questions: List<QItemDto>
    ): TaskSaveFullResponse =
        checked(
            "Сохранение задания",
            api().taskUpdateFull(TaskUpdateFullRequest(prefs.token, taskId, title, topic, grade, questions)),
            { it.ok },
            { it.error }
        )

    /** Распознавание задания из текста в режиме [mode]. */
    suspend fun parseTaskText(text: String, mode: String): TaskParseResponse =
        checked(
            "Распознавание текста",
            api().taskParse(TaskParseRequest(prefs.token, text, mode)),
            { it.ok },
            { it.error }
        )

    /** Создание копии задания; возвращает id копии. */
    suspend fun copyTask(taskId: Long): Long =
        checked(
            "Копия задания",
            api().taskCopy(TaskGetRequest(prefs.token, taskId)),
            { it.ok && it.task_id > 0 },
            { it.error }
        ).task_id

    suspend fun addNews(title: String, body: String, pinned: Boolean) {
        checked(
            "Новость",
            api().newsAdd(NewsAddRequest(prefs.token, title, body, pinned)),
            { it.ok },
            { it.error }
        )
    }

    suspend fun deleteNews(newsId: Long) {
        checked(
            "Удаление новости",
            api().newsDelete(NewsDeleteRequest(prefs.token, newsId)),
            { it.ok },
            { it.error }
        )
    }

    suspend fun transferWork(
        issueId: Long,
        lessonId: Long,
        twos: Boolean,
        attendance: Boolean
    ): WorkActionResponse {
        val label = "Перенос оценок"
        // Only ServerTooOldException is handled here; any other exception propagates to the
        // caller.
        try {
            val resp = worksInstance.workTransfer(
                buildParams(
                    "issue_id" to issueId,
                    "lesson_id" to lessonId,
                    "missing_twos" to twos,
                    "attendance_confirmed" to attendance
                )
            )
            return checked(label, resp, { it.ok }, { it.error })
        } catch (e: ServerTooOldException) {
            // A too-old server can still move marks, but not set twos for missing work. So with
            // twos the error is rethrown with a user-facing message, and without them execution
            // falls through to the fallback below.
            if (twos) {
                throw ServerTooOldException(
                    "Двойки несдавшим из приложения ставятся после обновления сервера до сборки 15.15. " +
                        "Перенесите без двоек или сделайте это на сайте."
                )
            }
        }

        // Сервер слишком старый для переноса работ: переносим оценки через transferIssueMarks.
        val old = transferIssueMarks(issueId, lessonId)
        // The fallback always reports success with the message from transferIssueMarks; the twos
        // and attendance flags are not passed to it.
        return WorkActionResponse(
            ok = true,
            message = old.message
        )
    }

    suspend fun archiveWork(issueId: Long, restore: Boolean): WorkActionResponse {
        val label = if (restore) "Возврат из архива" else "Архив"
        return checked(
            label,
            worksInstance.workArchive(
                buildParams(
                    "issue_id" to issueId,
                    "restore" to restore
                )
            ),
            { it.ok },
            { it.error }
        )
    }

}
