/*
 * The result of a subjects request, holding a success flag, an optional error and a nullable list
 * of subject rows.
 */
package ru.lannerel.journalteacher.data

data class SubjectsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val subjects: List<SubjectRowDto>? = null
)
