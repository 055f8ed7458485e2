/*
 * Holds one event as four text fields, action, comment, who and at, each with a default value.
 */
package ru.lannerel.journalteacher.data

data class KtpEventDto(
    val action: String = "",
    val comment: String = "",
    val who: String = "",
    val at: String = "",
)
