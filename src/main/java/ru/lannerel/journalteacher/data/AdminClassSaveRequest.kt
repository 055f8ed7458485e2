/*
 * Carries a token plus the class id, name and teacher user id to save.
 */
package ru.lannerel.journalteacher.data

data class AdminClassSaveRequest(
    val token: String,
    val class_id: Long,
    val name: String,
    val teacher_user_id: Long = 0,
)
