/*
 * Holds one plan's data as read-only values, including nested topic and event lists; every
 * property has a default, so the class can be built with no arguments, and equality compares all
 * fields.
 */
package ru.lannerel.journalteacher.data

data class KtpPlanDto(
    val id: Long = 0L,
    val class_name: String = "",
    val subject_name: String = "",
    val teacher_name: String = "",
    val year: Int = 0,
    val version: Int = 1,
    val revision: Long = 0L,
    val status: String = "",
    val status_label: String = "",
    val comment: String = "",
    val topics: Int = 0,
    val hours: Int = 0,
    val own: Boolean = false,
    val due: Int = 0,
    val done: Int = 0,
    val behind: Int = 0,
    val topics_list: List<KtpTopicDto> = emptyList(),
    val errors: List<String> = emptyList(),
    val warnings: List<String> = emptyList(),
    val scheduled: Int = 0,
    val events: List<KtpEventDto> = emptyList(),
    val can_review: Boolean = false,
    val can_submit: Boolean = false,
    val can_withdraw: Boolean = false,
    val editable: Boolean = false,
    val can_distribute: Boolean = false,
    val can_new_edition: Boolean = false
)
