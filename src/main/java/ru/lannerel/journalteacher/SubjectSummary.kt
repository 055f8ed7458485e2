package ru.lannerel.journalteacher

import ru.lannerel.journalteacher.data.DiaryLessonDto

/** Сводка по предмету: оценки, средний балл, пропуски и итог. */
internal data class SubjectSummary(
    val id: Long,
    val name: String,
    val marks: List<DiaryLessonDto>,
    val avg: Double?, val absent: Int, val final: String,
)
