/*
 * Bundles a token and a lesson id with a list of per-student id and text items.
 */
package ru.lannerel.journalteacher.data

data class IndividualHwRequest(
    val token: String,
    val lesson_id: Long,
    val items: List<IndividualHwItem>,
)
