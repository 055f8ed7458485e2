/*
 * Bundles a token with the lesson id, topic and homework for saving.
 */
package ru.lannerel.journalteacher.data

data class LessonSaveRequest(
    val token: String,
    val lesson_id: Long,
    val topic: String,
    val homework: String
)
