/*
 * Student record with a numeric id, a name, and a note that callers may omit.
 */
package ru.lannerel.journalteacher.data

data class MyClassStudentDto(
    val id: Long,
    val name: String,
    val note: String = ""
)
