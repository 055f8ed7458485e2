package ru.lannerel.journalteacher.data

/**
 * Updates the local row, then records op as a pending lesson change.
 */
suspend fun JournalRepository.saveLesson(lessonId: Long, topic: String, homework: String, op: PendingLessonOp) {
    dao.updateLesson(lessonId, topic, homework)
    dao.insertPendingLesson(op)
}
