/*
 * Holds a class-view response: an ok flag, optional error text, and class, period, subject and
 * student lists with string-keyed maps.
 */
package ru.lannerel.journalteacher.data

/**
 * Only ok lacks a default, so a value may carry just ok and error.
 */
data class MyClassResponse(
    val ok: Boolean,
    val classes: List<MyClassClassDto> = emptyList(),
    val selected_class: MyClassClassDto? = null,
    val period: PeriodDto? = null,
    val periods: List<PeriodDto> = emptyList(),
    val subjects: List<MyClassSubjectDto> = emptyList(),
    val students: List<MyClassStudentDto> = emptyList(),
    val table: Map<String, Map<String, String>> = emptyMap(),
    val absent: Map<String, Int> = emptyMap(),
    val overall: Map<String, String> = emptyMap(),
    val error: String? = null
)
