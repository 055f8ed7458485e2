/*
 * Pairs a token with a lesson id; neither has a default, so both must be given.
 */
package ru.lannerel.journalteacher.data

data class LessonDeleteRequest(
    val token: String,
    val lesson_id: Long,
)
