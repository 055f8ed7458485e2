/*
 * Names a user by id, name and role; unlike the timetable classes, it gives no defaults.
 */
package ru.lannerel.journalteacher.data

data class UserDto(val id: Long, val name: String, val role: String)
