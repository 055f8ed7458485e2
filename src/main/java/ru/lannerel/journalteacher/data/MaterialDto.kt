/*
 * Holds one material and its attached files; only id and title must be given when one is built.
 */
package ru.lannerel.journalteacher.data

data class MaterialDto(
    val id: Long,
    val lesson_id: Long = 0L,
    val title: String,
    val body: String = "",
    val created: String = "",
    val author: String = "",
    val where: String = "",
    val files: List<MaterialFileDto> = emptyList(),
)
