/*
 * Holds a lesson id and a student index; two instances are equal when both match.
 */
package ru.lannerel.journalteacher

internal data class GradeTarget(val lessonId: Long, val studentIndex: Int)
