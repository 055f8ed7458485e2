/*
 * Describes one question by id, kind and text, with points defaulting to 1 and the options, left
 * and right lists defaulting to empty. saved is typed Any? so it can hold a value of any shape,
 * and is null by default.
 */
package ru.lannerel.journalteacher.data

data class LearnerWorkQuestionDto(
    val id: Long,
    val kind: String,
    val text: String,
    val points: Int = 1,
    val options: List<String> = emptyList(),
    val left: List<String> = emptyList(),
    val right: List<String> = emptyList(),
    val saved: Any? = null
)
