/*
 * Carries the token, title and body of a material to save, with lesson_id set to 0 unless given.
 */
package ru.lannerel.journalteacher.data

data class MaterialSaveRequest(
    val token: String,
    val title: String,
    val body: String,
    val lesson_id: Long = 0L,
)
