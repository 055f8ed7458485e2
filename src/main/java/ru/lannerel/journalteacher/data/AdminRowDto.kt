/*
 * Describes one admin row; every field has a default, so an omitted id is 0 and omitted text
 * fields are null.
 */
package ru.lannerel.journalteacher.data

data class AdminRowDto(
    val id: Long = 0L,
    val name: String? = null,
    val login: String? = null,
    val perms: String? = null
)
