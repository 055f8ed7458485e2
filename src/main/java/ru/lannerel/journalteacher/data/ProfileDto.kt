/*
 * Five required non-null properties: id, login, name, role and school.
 */
package ru.lannerel.journalteacher.data

data class ProfileDto(
    val id: Long,
    val login: String,
    val name: String,
    val role: String,
    val school: String
)
