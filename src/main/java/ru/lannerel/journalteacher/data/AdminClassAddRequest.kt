/*
 * Request to add a class by name with a token; teacher_user_id defaults to zero when it is not
 * given.
 */
package ru.lannerel.journalteacher.data

data class AdminClassAddRequest(val token: String, val name: String, val teacher_user_id: Long = 0)
