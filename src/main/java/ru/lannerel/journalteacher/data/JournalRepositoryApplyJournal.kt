package ru.lannerel.journalteacher.data

/** Сохранить журнал с учётом офлайн-операций. */
internal suspend fun JournalRepository.applyJournal(j: JournalDto, periodId: Long) {
    val dao = this.dao
    // ученики — без фильтра по четверти
    dao.clearStudents(j.pair)
    dao.upsertStudents(j.students.map { StudentEntity(j.pair, it.id, it.name) })

    val serverLids = j.lessons.map { it.id }
    dao.clearLessons(j.pair, periodId)              // только эта четверть локально
    // Marks are cleared only for lessons the server returned, and not at all when it sent none.
    if (serverLids.isNotEmpty()) dao.clearMarksForLessons(j.pair, serverLids)
    dao.upsertLessons(j.lessons.map { LessonEntity(j.pair, it.id, periodId, it.date, it.topic, it.homework) })
    dao.upsertMarks(j.marks.map { MarkEntity(j.pair, it.lesson_id, it.student_id, it.value) })
    // Server groups replace work marks for the returned lessons; other entries are kept.
    j.work_marks?.let { wms ->
        val wm = _workMarks.value.filterKeys { it.first !in serverLids } +
            wms.groupBy { it.lesson_id to it.student_id }
        _workMarks.value = wm
    }

    // Поверх «как в БД» нельзя затереть ещё не отправленные офлайн-правки учителя
    val pendingLessons = dao.pendingLessonOpsForPair(j.pair)
    // Queued ops replay after server data, so unsent edits win.
    for (op in pendingLessons) when (op.kind) {
        "delete" -> { dao.deleteMarksForLesson(j.pair, op.lessonId); dao.deleteLesson(j.pair, op.lessonId) }
        "update" -> dao.updateLesson(op.lessonId, op.topic, op.homework)
        "add" -> if (op.periodId == periodId)
            // Added lessons are restored only for this period.
            dao.upsertLessons(listOf(LessonEntity(j.pair, op.lessonId, op.periodId, op.date, op.topic, op.homework)))
    }
    val pending = dao.pendingForPair(j.pair)
    // Pending marks overwrite server values.
    for (op in pending) dao.upsertMark(MarkEntity(j.pair, op.lessonId, op.studentId, op.value))
}
