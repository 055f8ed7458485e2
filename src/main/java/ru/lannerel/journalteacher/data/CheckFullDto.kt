/*
 * One check's name, created time, text, grade, comment and errors, plus image and deletable flags.
 */
package ru.lannerel.journalteacher.data

data class CheckFullDto(
    val id: Long = 0,
    val name: String? = null,
    val created: String? = null,
    val text: String? = null,
    val grade: String? = null,
    val comment: String? = null,
    val errors: List<CheckErrorItem>? = null,
    val has_image: Boolean = false,
    val deletable: Boolean = false
)
