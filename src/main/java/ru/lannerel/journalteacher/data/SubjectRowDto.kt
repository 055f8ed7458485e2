/*
 * Subject row with assignment and lesson counts, each defaulting to zero.
 */
package ru.lannerel.journalteacher.data

data class SubjectRowDto(
    val id: Long = 0,
    val name: String? = null,
    val assignments: Int = 0,
    val lessons: Int = 0,
)
