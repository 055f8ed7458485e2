/*
 * One class-and-subject id pair with a title; ids default to zero.
 */
package ru.lannerel.journalteacher.data

data class KtpMissingDto(
    val class_id: Long = 0L,
    val subject_id: Long = 0L,
    val title: String = "",
)
