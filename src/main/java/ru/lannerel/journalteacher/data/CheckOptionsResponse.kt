/*
 * Bundles the student, lesson and task options for one pair; only ok must be given, and the lists
 * default to empty.
 */
package ru.lannerel.journalteacher.data

data class CheckOptionsResponse(
    val ok: Boolean,
    val pair: String = "",
    val students: List<CheckOptionDto> = emptyList(),
    val lessons: List<CheckLessonOptionDto> = emptyList(),
    val tasks: List<CheckTaskOptionDto> = emptyList(),
    val error: String? = null
)
