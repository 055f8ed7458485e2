/*
 * Describes one task with its questions; every field but id and title has a default, and questions
 * starts as an empty list.
 */
package ru.lannerel.journalteacher.data

data class TaskDetailDto(
    val id: Long,
    val title: String,
    val topic: String = "",
    val grade: String = "",
    val subject_id: Long = 0,
    val author: String = "",
    val questions: List<TaskQuestionDto> = emptyList()
)
