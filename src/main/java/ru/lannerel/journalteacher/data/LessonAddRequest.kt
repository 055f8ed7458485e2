/*
 * Carries the token, pair and date for adding a lesson; pair comes before date for positional
 * calls, and topic and homework default to empty.
 */
package ru.lannerel.journalteacher.data

data class LessonAddRequest(val token: String, val pair: String, val date: String,
                             val topic: String = "", val homework: String = "")
