/*
 * Holds the state of one work as read-only values, each with a default, so an instance can be
 * built with no arguments.
 */
package ru.lannerel.journalteacher.data

/**
 * The three nullable strings default to null rather than empty.
 */
data class WorkStateDto(
    val editable: Boolean = false,
    val archived: Boolean = false,
    val closed: Boolean = false,
    val revoked: Boolean = false,
    val variants: Int = 1,
    val submitted: Int = 0,
    val moved: Int = 0,
    val all_moved: Boolean = false,
    val twos_candidates: Int = 0,
    val lesson_id: Long = 0,
    val limit: String? = null,
    val transfer_date: String? = null,
    val transfer_lessons: String? = null,
    val transfer_count: Int = 0,
)
