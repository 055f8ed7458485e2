/*
 * Holds one student's id, with name, average and text optional and defaulting to null.
 */
package ru.lannerel.journalteacher.data

data class IndividualHwDto(
    val student_id: Long,
    val name: String? = null,
    val avg: String? = null,
    val text: String? = null,
)
