/*
 * Reports an ok flag plus an optional saved lesson or error, both null by default.
 */
package ru.lannerel.journalteacher.data

data class LessonSaveResponse(
    val ok: Boolean,
    val lesson: LessonSaveDto? = null,
    val error: String? = null
)
