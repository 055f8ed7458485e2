package ru.lannerel.journalteacher.data

import android.content.Context
import androidx.room.withTransaction
import java.io.IOException
import java.util.UUID

class JournalRepository(private val context: Context) {
    private val prefs = AppPrefs(context)
    private val db = JournalDatabase.get(context)
    private val dao = db.dao()

    suspend fun addLesson(pair: String, date: String, topic: String, homework: String): LessonAddDto {
        val pairInfo = dao.allPairs().firstOrNull { it.key == pair }
            ?: error("Класс и предмет ещё не загружены на телефон")
        // Dates are compared as strings, inclusive at both ends. The first matching period is
        // used.
        val period = dao.allPeriods().firstOrNull { date in it.start..it.finish }
            ?: error("Для этой даты не найден учебный период")

        // A negative id marks a lesson that exists only on the phone. Millis times 1000 plus 10
        // random bits (0..1023), negated: millis 5 with bits 7 gives -5007. Two adds in the same
        // millisecond collide only if the random bits match.
        val tempId = -((System.currentTimeMillis() * 1000L) + (UUID.randomUUID().leastSignificantBits and 0x3FF))
        val pending = PendingLessonOp(
            clientOpId = UUID.randomUUID().toString(),
            kind = "add",
            pairKey = pair,
            periodId = period.id,
            localLessonId = tempId,
            date = date,
            topic = topic,
            homework = homework
        )
        // The lesson row and its queued op commit together, so there is never a local lesson
        // without its pending add.
        db.withTransaction {
            dao.insertLesson(
                LessonEntity(
                    id = tempId,
                    pairKey = pair,
                    periodId = period.id,
                    date = date,
                    topic = topic,
                    homework = homework
                )
            )
            dao.insertPendingLesson(pending)
        }
        enqueueSync()

        return LessonAddDto(
            id = tempId,
            date = date,
            pairKey = pair,
            className = pairInfo.className,
            subjectName = pairInfo.subjectName,
            topic = topic,
            homework = homework
        )
    }

    suspend fun deleteLesson(lessonId: Long, pairKey: String = "", date: String = "") {
        val localLesson = dao.lessonByAnyId(lessonId)
        // With no local row, only a positive id with a pair key can be queued for deletion.
        // Otherwise this throws IllegalStateException.
        if (localLesson == null && (lessonId <= 0 || pairKey.isBlank())) {
            error("Урок не найден — обновите журнал")
        }

        // Pending marks and ops for this id are dropped in the same transaction as the row, so
        // none refer to a deleted lesson.
        if (localLesson != null) {
            db.withTransaction {
                dao.deletePendingMarksForLesson(lessonId)
                dao.deletePendingLessonOpsForLesson(lessonId)
                dao.deleteLesson(localLesson)
            }
            enqueueSync()
            return
        }

        // Earlier queued ops for this id are cleared, so the delete is the only op left for it.
        dao.deletePendingMarksForLesson(lessonId)
        dao.deletePendingLessonOpsForLesson(lessonId)
        dao.insertPendingLesson(
            PendingLessonOp(
                clientOpId = UUID.randomUUID().toString(),
                kind = "delete",
                pairKey = pairKey,
                periodId = 0L,
                localLessonId = lessonId,
                date = date,
                topic = "",
                homework = ""
            )
        )
        enqueueSync()
    }

    @Throws(IOException::class)
    suspend fun loadHistory(pair: String): List<HistoryRowDto> {
        val response = api().history(
            HistoryRequest(prefs.token, pair)
        )
        val body = response.body()
        // A 401 clears the stored auth before any body is read, so the next request needs a fresh
        // login.
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (response.isSuccessful && body?.ok == true) return body.rows
        // The server's own error text is preferred. Otherwise the message is built from the status
        // code and the error body.
        error(body?.error ?: httpError("История", response.code(), response.errorBody()?.string()))
    }

    @Throws(IOException::class)
    suspend fun loadMaterials(): List<MaterialDto> {
        val response = api().materials(
            MaterialsRequest(prefs.token)
        )
        val body = response.body()
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (response.isSuccessful && body?.ok == true) return body.materials
        error(body?.error ?: httpError("Материалы", response.code(), response.errorBody()?.string()))
    }

    @Throws(IOException::class)
    suspend fun saveMaterial(title: String, body: String, lessonId: Long) {
        val response = api().saveMaterial(
            MaterialSaveRequest(prefs.token, title, body, lessonId)
        )
        val data = response.body()
        if (response.code() == 401) {
            prefs.clearAuth()
            error("Нужно войти заново")
        }
        if (response.isSuccessful && data?.ok == true) return
        error(data?.error ?: httpError("Материал", response.code(), response.errorBody()?.string()))
    }

}
