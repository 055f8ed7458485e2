/*
 * Describes one class by its id and name, plus a homeroom flag.
 */
package ru.lannerel.journalteacher.data

data class MyClassClassDto(
    val id: Long,
    val name: String,
    val homeroom: Boolean,
)
