/*
 * Carries an ok flag, an optional error and an optional lesson card.
 */
package ru.lannerel.journalteacher.data

data class LessonCardResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val lesson: LessonCardDto? = null,
)
