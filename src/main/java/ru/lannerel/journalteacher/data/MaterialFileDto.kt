/*
 * Describes one file attached to a material by its id, name and size.
 */
package ru.lannerel.journalteacher.data

data class MaterialFileDto(
    val id: Long,
    val name: String,
    val size: Long,
)
