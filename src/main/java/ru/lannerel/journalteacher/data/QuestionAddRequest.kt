/*
 * Bundles a token, a task_id and a kind; all three are required.
 */
package ru.lannerel.journalteacher.data

data class QuestionAddRequest(
    val token: String,
    val task_id: Long,
    val kind: String
)
