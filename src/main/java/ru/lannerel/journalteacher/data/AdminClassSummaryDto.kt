/*
 * Same as AdminClassDto, but gives the teacher as text instead of an id.
 */
package ru.lannerel.journalteacher.data

data class AdminClassSummaryDto(
    val id: Long,
    val name: String,
    val teacher: String = "",
    val students: Int = 0,
    val lessons: Int = 0,
)
