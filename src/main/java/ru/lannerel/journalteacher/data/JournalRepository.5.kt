package ru.lannerel.journalteacher.data

import androidx.room.withTransaction
import java.time.LocalDate
import java.util.UUID

class JournalRepository(
    private val prefs: AppPrefs,
    private val db: JournalDatabase,
    private val dao: JournalDao,
) {

    @Volatile
    private var lastScheduleFromCache: Boolean = false

    private suspend fun remapLocalLesson(oldLessonId: Long, newLessonId: Long) {
        // Only a local (negative) id that the server replaced with a real one is remapped.
        if (oldLessonId >= 0 || newLessonId <= 0 || oldLessonId == newLessonId) return
        db.withTransaction {
            dao.moveLessonToPeriod(oldLessonId, newLessonId)
            val reassignedGrades = dao.reassignGradesLesson(oldLessonId, newLessonId)
            dao.reassignAbsencesLesson(oldLessonId, newLessonId)
            dao.reassignPendingGradesLesson(oldLessonId, newLessonId)
            dao.reassignPendingAbsencesLesson(oldLessonId, newLessonId)
            dao.reassignPendingLessonOpLesson(oldLessonId, newLessonId)
            // Pending grade ops are only shifted when at least one grade moved to the new lesson.
            if (reassignedGrades.isNotEmpty()) {
                dao.shiftPendingGradeOpsAfterLessonRemapDownward()
            }
        }
        if (prefs.selectedLesson == oldLessonId) prefs.selectedLesson = newLessonId
    }

    private suspend fun applyJournal(j: JournalDto) {
        val period = j.period ?: return
        val periodId = period.id
        db.withTransaction {
            dao.moveStudentsToPeriod(j.students.map { it.id }, periodId)
            dao.upsertLessons(j.lessons.map {
                LessonEntity(it.id, j.pair.toKey(), periodId, it.date, it.typeId, it.typeName, it.topic, it.timerSeconds)
            })

            val grades = ArrayList<GradeEntity>()
            val absences = ArrayList<AbsenceEntity>()
            for (r in j.records) {
                // A mark without a weight counts with weight 1; a record with no mark is treated
                // as absent unless it says otherwise.
                val weight = r.weight ?: if (r.mark != null) 1 else null
                grades += GradeEntity(
                    pairKey = j.pair.toKey(),
                    lessonId = r.lessonId,
                    studentId = r.studentId,
                    mark = r.mark,
                    weight = weight,
                    absent = r.absent ?: (r.mark == null),
                    note = r.note,
                    resit = r.resit ?: false,
                    result = r.result,
                )
                // Every record also gets an absence row, with an empty reason when none is given.
                absences += AbsenceEntity(r.lessonId, r.studentId, r.reason ?: "", r.absent ?: false)
            }
            dao.upsertGrades(grades)
            dao.upsertAbsences(absences)
        }
        // Pick today's lesson, else the latest past one, else the earliest one.
        if (j.pair == prefs.selectedPair && (prefs.selectedLesson == 0L || j.lessons.none { it.id == prefs.selectedLesson })) {
            val today = java.time.LocalDate.now().toString()
            prefs.selectedLesson = j.lessons.firstOrNull { it.date == today }?.id
                ?: j.lessons.filter { it.date <= today }.maxByOrNull { it.date }?.id
                ?: j.lessons.minByOrNull { it.date }?.id
                ?: 0L
        }
    }

    suspend fun loadSchedule(start: String, days: Int = 7): List<ScheduleLessonDto> {
        val end = try {
            // With days = 7 the range ends 6 days after start; days of 0 or less, or an unparsable
            // start, make the range just the start date.
            LocalDate.parse(start).plusDays((days - 1).coerceAtLeast(0).toLong()).toString()
        } catch (_: Throwable) {
            start
        }
        // Failures are kept as a value rather than thrown, so the cache can be tried before giving
        // up; a successful response returns from inside the try.
        val networkError = try {
            val r = api().schedule(ScheduleRequest(prefs.token, start, days))
            val b = r.body()
            when {
                r.code() == 401 -> { prefs.clearAuth(); error("Нужно войти заново") }
                !r.isSuccessful || b == null || !b.ok -> error(b?.error ?: httpError("Расписание", r.code(), r.errorBody()?.string()))
                else -> {
                    lastScheduleFromCache = false
                    return b.lessons
                }
            }
        } catch (e: Exception) {
            e
        }
        // Without a token, cached lessons are never served and the network error is rethrown.
        if (prefs.token.isBlank()) throw networkError
        val cached = dao.cachedSchedule(start, end).map {
            ScheduleLessonDto(it.id, it.date, it.pair, it.class_id, it.class_name, it.subject_id, it.subject_name, it.topic, it.homework)
        }
        if (cached.isNotEmpty()) {
            lastScheduleFromCache = true
            return cached
        }
        throw networkError
    }

    suspend fun saveLesson(lessonId: Long, topic: String?, homework: String?) {
        val lesson = dao.lessonByAnyId(lessonId) ?: error("Урок не найден в памяти телефона")
        val opId = UUID.randomUUID().toString()
        val op = PendingLessonOp(opId, "update", lesson.pairKey, lesson.periodId, lessonId, lesson.date, topic, homework)
        db.withTransaction {
            // Writing the local row and the pending op in one transaction means neither is saved
            // without the other.
            dao.lesson(lessonId)?.let { existing ->
                dao.upsertLessons(listOf(existing.copy(topic = topic, timerSeconds = null)))
            }
            dao.upsertPendingLessonOps(listOf(op))
        }
        enqueueSync()
    }

}
