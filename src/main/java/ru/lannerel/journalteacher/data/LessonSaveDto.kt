/*
 * Holds a saved lesson's id together with its topic and homework text.
 */
package ru.lannerel.journalteacher.data

data class LessonSaveDto(
    val id: Long,
    val topic: String,
    val homework: String
)
