package ru.lannerel.journalteacher.data

suspend fun JournalRepository.remapLocalLesson(oldLessonId: Long, newLessonId: Long) {
    // With no local lesson, only the pending queues are repointed.
    val old = dao.lessonByAnyId(oldLessonId) ?: run {
        dao.remapPendingMarkLesson(oldLessonId, newLessonId)
        dao.remapPendingLessonLesson(oldLessonId, newLessonId)
        return
    }
    val oldMarks = dao.marksForLesson(old.pairKey, oldLessonId)
    dao.upsertLessons(listOf(old.copy(id = newLessonId)))
    if (oldMarks.isNotEmpty()) {
        dao.upsertMarks(oldMarks.map { it.copy(lessonId = newLessonId) })
    }
    dao.remapPendingMarkLesson(oldLessonId, newLessonId)
    dao.remapPendingLessonLesson(oldLessonId, newLessonId)
    // Old rows are deleted last, after copies under newLessonId exist.
    dao.deleteMarksForLesson(old.pairKey, oldLessonId)
    dao.deleteLesson(old.pairKey, oldLessonId)
}
