package ru.lannerel.journalteacher.data

import kotlinx.coroutines.flow.Flow
import retrofit2.Response

// This file shows part 12 of 24 of the JournalRepository class: the app version, day, lesson card and lesson update requests, with their shared school request helper. The listed members below are declared in other parts and used here:
// private fun <T> checked(action: String, response: Response<T>, ok: (T) -> Boolean, err: (T) -> String): T
// private fun getWorksInstance(): WorksApi
// fun buildParams(vararg pairs: Pair<String, Any?>): Map<String, Any>
class JournalRepository(
    private val dao: JournalDao,
    private val pairs: Flow<List<PairEntity>>,
    private val schoolInstance: Lazy<SchoolApi>,
) {

    /**
     * Any exception, missing body or reply with ok false yields null instead of throwing.
     */
    suspend fun appVersion(): AppVersionResponse? = runCatching {
        getWorksInstance().appVersion().body()?.takeIf { it.ok }
    }.getOrNull()

    /**
     * The SchoolApi instance is only created on the first school request.
     */
    private fun getSchoolInstance(): SchoolApi = schoolInstance.value
    private suspend fun <T> school(action: String, ok: (T) -> Boolean, err: (T) -> String, block: suspend (SchoolApi) -> Response<T>): T = checked(action, block(getSchoolInstance()), ok, err)

    suspend fun day(date: String): DayResponse =
        school("Мой день", { it.ok }, { it.error }) { it.day(buildParams("date" to date)) }

    suspend fun lessonCard(lessonId: Long): LessonCardDto =
        school("Урок", { it.ok && it.lesson != null }, { it.error }) { it.lessonCard(buildParams("lesson_id" to lessonId)) }.lesson!!

    /** [revision] — ревизия урока; отправляется, только если больше нуля. */
    suspend fun lessonUpdate(lessonId: Long, revision: Long?, topic: String?, homework: String?, topicId: Long = 0L): LessonCardDto {
        val fields = mutableListOf<Pair<String, Any>>("lesson_id" to lessonId)
        // Null, zero or negative revisions are left out of the request.
        if (revision != null && revision > 0) fields += "revision" to revision
        // Тема из базы (topic_id) имеет приоритет над свободным текстом.
        if (topicId > 0) fields += "topic_id" to topicId else topic?.let { fields += "topic" to it }
        homework?.let { fields += "homework" to it }
        // The ok check also demands a lesson, so the !! relies on such replies being rejected
        // first.
        val card = school("Сохранение урока", { it.ok && it.lesson != null }, { it.error }) { it.lessonUpdate(buildParams(*fields.toTypedArray())) }.lesson!!
        // Сервер принял запись: удаляем отложенные операции "update" этого урока
        // и обновляем его локальную копию.
        if (dao.lessonByAnyId(lessonId) != null) {
            val ops = dao.pendingLessonOpsForLesson(lessonId)
            // Only "update" operations are dropped; other queued kinds for this lesson stay
            // pending.
            val updateIds = ops.filter { it.kind == "update" }.map { it.opId }
            if (updateIds.isNotEmpty()) dao.deletePendingLessonOps(updateIds)
            // The local copy takes the server's topic and homework, not the arguments sent.
            dao.updateLesson(lessonId, topic = card.topic, homework = card.homework)
        }
        return card
    }

}
