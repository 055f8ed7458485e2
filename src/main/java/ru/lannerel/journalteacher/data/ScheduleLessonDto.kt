/*
 * Describes one scheduled lesson: its date, pair, class and subject must always be given, topic
 * and homework default to empty, and every other field may be null.
 */
package ru.lannerel.journalteacher.data

/**
 * Property names keep snake_case such as class_id, so anything that maps fields by name sees those
 * exact keys.
 */
data class ScheduleLessonDto(
    val id: Long,
    val date: String,
    val pair: String,
    val class_id: Long,
    val class_name: String,
    val subject_id: Long,
    val subject_name: String,
    val topic: String = "",
    val homework: String = "",
    val num: Int? = null,
    val time: String? = null,
    val room: String? = null,
    val change: String? = null,
    val state: String? = null,
    val status: String? = null,
    val status_label: String? = null,
    val substitute: Boolean? = null,
    val scheduled: Boolean? = null,
    val editable: Boolean? = null,
    val revision: Long? = null,
    val suggestion: TopicRefDto? = null,
)
