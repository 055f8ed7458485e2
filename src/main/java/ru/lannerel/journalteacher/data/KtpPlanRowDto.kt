/*
 * Holds one plan row as immutable values. Every field has a default, so an instance can be built
 * with no arguments; version then starts at 1 and everything else is zero, empty or false.
 */
package ru.lannerel.journalteacher.data

data class KtpPlanRowDto(
    val id: Long = 0,
    val class_name: String = "",
    val subject_name: String = "",
    val teacher_name: String = "",
    val year: Int = 0,
    val version: Int = 1,
    val revision: Long = 0,
    val status: String = "",
    val status_label: String = "",
    val comment: String = "",
    val topics: Int = 0,
    val hours: Int = 0,
    val own: Boolean = false,
    val due: Int = 0,
    val done: Int = 0,
    val behind: Int = 0,
)
