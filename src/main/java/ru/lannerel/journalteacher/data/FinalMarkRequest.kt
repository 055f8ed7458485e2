/*
 * Request body for setting one student's final mark for a subject and period.
 */
package ru.lannerel.journalteacher.data

data class FinalMarkRequest(
    val token: String,
    val student_id: Long,
    val subject_id: Long,
    val period_id: Long,
    val value: String,
)
