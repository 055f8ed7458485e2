/*
 * Bundles a token, pair and task id with issue settings that default to empty open and close
 * strings, zero minutes and one attempt.
 */
package ru.lannerel.journalteacher.data

data class TaskIssueRequest(
    val token: String,
    val pair: String,
    val task_id: Long,
    val opens: String = "",
    val closes: String = "",
    val minutes: Int = 0,
    val attempts: Int = 1,
    val shuffle: Boolean = true,
    val show_answers: Boolean = false,
    val strict_time: Boolean = true,
    val one_by_one: Boolean = false
)
