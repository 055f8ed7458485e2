/*
 * Creates a task together with its questions in one request, where variant_group and variant_label
 * default to empty strings.
 */
package ru.lannerel.journalteacher.data

data class TaskCreateFullRequest(
    val token: String,
    val pair: String,
    val title: String,
    val topic: String,
    val grade: String,
    val questions: List<QItemDto>,
    val variant_group: String = "",
    val variant_label: String = ""
)
