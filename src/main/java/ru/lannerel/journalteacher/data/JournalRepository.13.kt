package ru.lannerel.journalteacher.data

class JournalRepository(
    private val prefs: AppPrefs,
    private val dao: JournalDao,
) {
    suspend fun saveLessonLegacy(lessonId: Long, topic: String?, homework: String?) {
        val r = api().saveLesson(LessonSaveRequest(prefs.token, lessonId, topic, homework))
        // The local row is updated only after the server response has been checked.
        checked("Сохранение урока", r, { it.ok }, { it.error })
        val local = dao.lessonByAnyId(lessonId)
        // The lesson is updated only when a local row already exists; none is created here.
        if (local != null) dao.updateLesson(lessonId, topic, homework)
    }

    suspend fun hasLocalLesson(lessonId: Long): Boolean = dao.lessonByAnyId(lessonId) != null

    suspend fun timetable(date: String, classId: Long = 0, teacherId: Long = 0): TimetableResponse =
        school("Расписание", { it.ok }, { it.error }) {
            timetable(buildParams("date" to date, "class_id" to classId, "teacher_id" to teacherId))
        }

    suspend fun ktpList(): KtpListResponse = school("КТП", { it.ok }, { it.error }) {
        ktp(buildParams())
    }

    suspend fun ktpPlan(planId: Long): KtpPlanDto =
        school("КТП", { it.ok && it.plan != null }, { it.error }) {
            ktpPlan(buildParams("plan_id" to planId))
        }.plan!!

    suspend fun ktpCreate(classId: Long, subjectId: Long, copyId: Long = 0): Long =
        school("Новый КТП", { it.ok && it.plan_id > 0 }, { it.error }) {
            ktpCreate(buildParams("class_id" to classId, "subject_id" to subjectId, "copy_id" to copyId))
        }.plan_id

}
