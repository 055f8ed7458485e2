/*
 * Summarizes one task, where questions is a count rather than a list, and is_sample defaults to
 * false.
 */
package ru.lannerel.journalteacher.data

data class TaskDto(
    val id: Long,
    val title: String,
    val topic: String = "",
    val grade: String = "",
    val is_sample: Boolean = false,
    val variant_group: String = "",
    val variant_label: String = "",
    val questions: Int = 0
)
