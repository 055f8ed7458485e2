/*
 * Describes one user account. Only id, login, name and role must be given; the rest default to
 * active, zero ids, empty strings and false.
 */
package ru.lannerel.journalteacher.data

data class AdminUserDto(
    val id: Long,
    val login: String,
    val name: String,
    val role: String,
    val active: Boolean = true,
    val last_login: String = "",
    val student_id: Long = 0,
    val student_name: String = "",
    val class_name: String = "",
    val can_students: Boolean = false,
    val perms: String = ""
)
