/*
 * Pairs a student id with text that must be given and cannot be null.
 */
package ru.lannerel.journalteacher.data

data class IndividualHwItem(
    val student_id: Long,
    val text: String,
)
