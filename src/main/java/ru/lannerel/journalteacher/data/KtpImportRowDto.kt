/*
 * One imported row: position, number, title, hours and error messages.
 */
package ru.lannerel.journalteacher.data

data class KtpImportRowDto(
    val row: Int = 0,
    val number: Int = 0,
    val title: String = "",
    val hours: Int = 0,
    val errors: List<String> = emptyList(),
)
