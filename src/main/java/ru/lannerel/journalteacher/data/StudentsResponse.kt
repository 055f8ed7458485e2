/*
 * Students list reply; absent fields default to false flags, a zero id, null text and lists, and a
 * limit of 60.
 */
package ru.lannerel.journalteacher.data

data class StudentsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val class_id: Long = 0,
    val class_name: String? = null,
    val classes: List<IdName>? = null,
    val students: List<StudentRowDto>? = null,
    val can_edit: Boolean = false,
    val can_move: Boolean = false,
    val can_accounts: Boolean = false,
    val limit: Int = 60,
    val site: String? = null,
)
