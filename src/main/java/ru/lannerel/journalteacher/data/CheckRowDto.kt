/*
 * Describes one listed check; errors here is a count, unlike the error list in CheckResultDto.
 */
package ru.lannerel.journalteacher.data

data class CheckRowDto(
    val id: Long = 0,
    val name: String? = null,
    val class_name: String? = null,
    val created: String? = null,
    val errors: Int = 0,
    val grade: String? = null,
    val comment: String? = null
)
