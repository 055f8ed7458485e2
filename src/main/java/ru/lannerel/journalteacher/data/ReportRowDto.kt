/*
 * One student's row in a report; the marks, average, final and suggested grades are kept as
 * strings, not numbers.
 */
package ru.lannerel.journalteacher.data

data class ReportRowDto(
    val student_id: Long,
    val name: String,
    val marks: String = "",
    val count: Int = 0,
    val absent: Int = 0,
    val avg: String = "",
    val `final`: String = "",
    val suggested: String = "",
)
