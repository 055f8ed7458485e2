package ru.lannerel.journalteacher

/**
 * studentIndex is a list position, so it depends on student order.
 */
private data class GradeTarget(val lessonId: Long, val studentIndex: Int)
