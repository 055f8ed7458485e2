/*
 * Holds result text, error entries, a grade and a comment, all defaulting to empty.
 */
package ru.lannerel.journalteacher.data

data class CheckResultDto(
    val text: String = "",
    val errors: List<CheckErrorDto> = emptyList(),
    val grade: String = "",
    val comment: String = ""
)
