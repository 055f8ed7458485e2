/*
 * Describes a full task where every field except id and editable is nullable and defaults to null,
 * while editable defaults to false.
 */
package ru.lannerel.journalteacher.data

data class TaskFullDto(
    val id: Long,
    val title: String? = null,
    val topic: String? = null,
    val grade: String? = null,
    val author: String? = null,
    val editable: Boolean = false,
    val questions: List<QItemDto>? = null
)
