/*
 * Wraps an ok flag, class and teacher lists, and an optional error text.
 */
package ru.lannerel.journalteacher.data

data class AdminClassesResponse(
    val ok: Boolean,
    val classes: List<AdminClassDto> = emptyList(),
    val teachers: List<NamedDto> = emptyList(),
    val error: String? = null,
)
