package ru.lannerel.journalteacher.data

/** Сохранить урок локально и поставить офлайн-операцию в очередь. */
internal suspend fun JournalRepository.insertLessonWithOp(
    pair: String, tempId: Long, period: PeriodEntity, date: String, topic: String, homework: String, op: PendingLessonOp,
) {
    val dao = this.dao
    // The lesson row is written under tempId before the op is queued.
    dao.upsertLessons(listOf(LessonEntity(pair, tempId, period.id, date, topic, homework)))
    dao.insertPendingLesson(op)
}
