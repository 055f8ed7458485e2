/*
 * Holds one numbered topic with its lessons. Hours defaults to 1, and the allocated and completed
 * counts default to 0.
 */
package ru.lannerel.journalteacher.data

data class KtpTopicDto(
    val id: Long = 0,
    val number: Int = 0,
    val title: String = "",
    val hours: Int = 1,
    val allocated: Int = 0,
    val completed: Int = 0,
    val lessons: List<KtpLessonDto> = emptyList(),
)
