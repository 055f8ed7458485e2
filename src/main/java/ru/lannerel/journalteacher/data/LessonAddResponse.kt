/*
 * Holds the outcome of adding a lesson: an ok flag, an optional lesson and error, and a lesson_id
 * that is zero unless supplied.
 */
package ru.lannerel.journalteacher.data

data class LessonAddResponse(val ok: Boolean, val lesson: LessonAddDto? = null, val lesson_id: Long = 0, val error: String? = null)
