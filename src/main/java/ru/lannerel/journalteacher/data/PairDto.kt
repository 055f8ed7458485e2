/*
 * Describes one pair linking a class and a subject by id and name.
 */
package ru.lannerel.journalteacher.data

data class PairDto(
    val pair: String,
    val class_id: Long,
    val class_name: String,
    val subject_id: Long,
    val subject_name: String
)
