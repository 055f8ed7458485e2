/*
 * Pairs a numeric id with a display label for one lesson option.
 */
package ru.lannerel.journalteacher.data

data class CheckLessonOptionDto(
    val id: Long,
    val label: String
)
