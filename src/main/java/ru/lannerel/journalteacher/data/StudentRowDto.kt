/*
 * Student row from a server reply; absent numbers default to 0 and absent text to null.
 */
package ru.lannerel.journalteacher.data

data class StudentRowDto(
    val id: Long = 0,
    val name: String? = null,
    val note: String? = null,
    val student_login: String? = null,
    val student_user_id: Long = 0,
    val parent_login: String? = null,
    val parent_user_id: Long = 0,
)
