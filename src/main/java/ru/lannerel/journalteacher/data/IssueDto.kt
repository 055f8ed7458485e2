/*
 * Immutable value holder for one issue; as a data class it gets equality, hashing, toString and
 * copy over every constructor field.
 */
package ru.lannerel.journalteacher.data

/**
 * Only id, pair, class_name, subject_name, title and state must be passed; transfer_date alone is
 * nullable, attempts defaults to 1, and editable, shuffle and strict_time default to true.
 */
data class IssueDto(
    val id: Long,
    val pair: String,
    val class_name: String,
    val subject_name: String,
    val title: String,
    val topic: String = "",
    val state: String,
    val opens: String = "",
    val closes: String = "",
    val minutes: Int = 0,
    val attempts: Int = 1,
    val done: Int = 0,
    val total: Int = 0,
    val author: String = "",
    val created: String = "",
    val revoked: Boolean = false,
    val editable: Boolean = true,
    val hidden: Boolean = false,
    val task_id: Long = 0L,
    val shuffle: Boolean = true,
    val show_answers: Boolean = false,
    val strict_time: Boolean = true,
    val one_by_one: Boolean = false,
    val targeted: Boolean = false,
    val archived: Boolean = false,
    val in_journal: Int = 0,
    val transfer_date: String? = null,
)
