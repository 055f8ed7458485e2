/*
 * Every field has a default, so ok is false and every list and string is null unless given.
 */
package ru.lannerel.journalteacher.data

data class TeachersResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val teachers: List<TeacherRowDto>? = null,
    val classes: List<IdName>? = null,
    val subjects: List<IdName>? = null,
    val site: String? = null
)
