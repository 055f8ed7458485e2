/*
 * Describes one lesson card as plain values, each with a default, so a card can be built with no
 * arguments or only some of them.
 */
package ru.lannerel.journalteacher.data

/**
 * With no other input, state and status are both "planned", editable is false, edit_days is 14,
 * linked and suggestion are null and topics is empty.
 */
data class LessonCardDto(
    val id: Long = 0,
    val date: String = "",
    val date_title: String = "",
    val pair: String = "",
    val class_name: String = "",
    val subject_name: String = "",
    val teacher_name: String = "",
    val topic: String = "",
    val homework: String = "",
    val linked: TopicRefDto? = null,
    val topics: List<PlanTopicDto> = emptyList(),
    val plan_title: String = "",
    val pupils: Int = 0,
    val marked: Int = 0,
    val absent: Int = 0,
    val readonly_reason: String = "",
    val edit_days: Int = 14,
    val num: Int = 0,
    val time: String = "",
    val room: String = "",
    val change: String = "",
    val state: String = "planned",
    val status: String = "planned",
    val status_label: String = "",
    val editable: Boolean = false,
    val revision: Long = 0,
    val suggestion: TopicRefDto? = null,
    val files: Int = 0,
)
