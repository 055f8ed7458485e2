/*
 * Every field has a default: ids become 0, the flag false, and texts and assignments null.
 */
package ru.lannerel.journalteacher.data

data class TeacherRowDto(
    val id: Long = 0L,
    val name: String? = null,
    val login: String? = null,
    val can_students: Boolean = false,
    val homeroom_id: Long = 0L,
    val homeroom_name: String? = null,
    val last_login: String? = null,
    val assignments: List<AssignmentDto>? = null
)
