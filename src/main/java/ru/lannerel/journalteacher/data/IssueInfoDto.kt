/*
 * Value holder for an issue's settings; only id, title, class_id and subject_id have no default.
 */
package ru.lannerel.journalteacher.data

data class IssueInfoDto(
    val id: Long,
    val title: String,
    val topic: String = "",
    val class_id: Long,
    val class_name: String = "",
    val subject_id: Long,
    val subject_name: String = "",
    val opens: String = "",
    val closes: String = "",
    val minutes: Int = 0,
    val attempts: Int = 1,
)
