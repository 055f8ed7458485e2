/*
 * Holds one issue with its state, opening and closing values, attempts and result. Only id and
 * title lack defaults, so callers must always supply both; attempts defaults to 1.
 */
package ru.lannerel.journalteacher.data

data class LearnerIssueDto(
    val id: Long,
    val title: String,
    val topic: String = "",
    val subject_name: String = "",
    val state: String = "",
    val opens: String = "",
    val closes: String = "",
    val minutes: Int = 0,
    val attempts: Int = 1,
    val attempts_done: Int = 0,
    val done: Boolean = false,
    val percent: Int = 0,
    val mark: String = "",
)
