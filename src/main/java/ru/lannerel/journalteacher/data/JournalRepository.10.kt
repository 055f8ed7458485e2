package ru.lannerel.journalteacher.data

import com.google.gson.JsonParser
import retrofit2.Response

// This file shows part 10 of 24 of the JournalRepository class. This part holds the AI
// helper, AI job, homework and task calls, and the shared response check they use.
// Members used here and declared in other parts:
//   private fun api(): JournalApi
//   private fun httpError(action: String, code: Int, raw: String?): String
class JournalRepository(private val prefs: AppPrefs) {

    /**
     * Returns the body only on a 2xx response with a non-null body that passes ok; every other
     * outcome throws. A 2xx response with a null body takes the error path.
     */
    private fun <T> checked(
        action: String,
        r: Response<T>,
        ok: (T) -> Boolean,
        err: (T) -> String?
    ): T {
        val b = r.body()
        // 401 is checked first, even on a body, and clears stored auth so the user must log in
        // again.
        if (r.code() == 401) {
            prefs.clearAuth()
            throw IllegalStateException("Нужно войти заново")
        }
        if (r.isSuccessful && b != null) {
            // On a 2xx response that fails ok, the body's error text is used, or else the generic
            // HTTP message.
            if (!ok(b)) throw IllegalStateException(err(b) ?: httpError(action, r.code(), null))
            return b
        }
        val raw = r.errorBody()?.string().orEmpty()
        // Сначала читаем сообщение сервера из поля "error". На 404 без понятного сообщения
        // возвращаем подсказку об обновлении сервера.
        val serverMessage = try {
            // Non-JSON, a non-object or a non-string "error" gives null, which leads to the
            // generic message with raw.
            JsonParser.parseString(raw).asJsonObject.get("error")?.asString
        } catch (_: Throwable) { null }
        // Other 404 messages are shown as the server sent them.
        if (r.code() == 404 && (serverMessage.isNullOrBlank() || serverMessage == "Не найдено")) {
            throw ServerTooOldException(action + ": эта функция появится после обновления сервера до сборки 15.2 (папка «Обновление сервера» → ОБНОВИТЬ_СЕРВЕР.bat)")
        }
        if (!serverMessage.isNullOrBlank()) throw IllegalStateException(serverMessage)
        throw IllegalStateException(httpError(action, r.code(), raw))
    }

    suspend fun aiAvailable(): Boolean = checked("ИИ-помощник", api().aiStatus(TokenRequest(prefs.token)), { it.ok }, { it.error }).available

    suspend fun startAiTask(pair: String, topic: String, grade: String, level: String, kinds: List<String>, count: Int): Long =
        checked("Генерация задания", api().aiTaskStart(AiTaskStartRequest(prefs.token, pair, topic, grade, level, kinds, count)), { it.ok && it.job_id > 0L }, { it.error }).job_id

    suspend fun startAiHomework(lessonId: Long, wish: String, mode: String): Long =
        checked("ДЗ нейросетью", api().aiHomeworkStart(AiHomeworkStartRequest(prefs.token, lessonId, wish, mode)), { it.ok && it.job_id > 0L }, { it.error }).job_id

    /**
     * ok requires job to be non-null, so !! does not throw here.
     */
    suspend fun aiJob(jobId: Long): AiJobDto =
        checked("Ответ нейросети", api().aiJob(AiJobRequest(prefs.token, jobId)), { it.ok && it.job != null }, { it.error }).job!!

    suspend fun applyIndividualHomework(lessonId: Long, items: List<IndividualHwItem>): Int =
        checked("Индивидуальные ДЗ", api().homeworkIndividual(IndividualHwRequest(prefs.token, lessonId, items)), { it.ok }, { it.error }).count

    /**
     * ok requires task to be non-null, so !! does not throw here.
     */
    suspend fun loadTaskFull(taskId: Long): TaskFullDto =
        checked("Задание", api().taskFull(TaskGetRequest(prefs.token, taskId)), { it.ok && it.task != null }, { it.error }).task!!

    suspend fun createTaskFull(pair: String, title: String, topic: String, grade: String, questions: List<QItemDto>, variantGroup: String = "", variantLabel: String = ""): TaskSaveFullResponse =
        checked("Сохранение задания", api().taskCreateFull(TaskCreateFullRequest(prefs.token, pair, title, topic, grade, questions, variantGroup, variantLabel)), { it.ok }, { it.error })
}
