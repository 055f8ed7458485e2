/*
 * Carries an ok flag, optional error, date, title, published flag and lesson list.
 */
package ru.lannerel.journalteacher.data

data class ChangesResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val date: String = "",
    val title: String = "",
    val published: Boolean = false,
    val lessons: List<ChangeLessonDto> = emptyList()
)
