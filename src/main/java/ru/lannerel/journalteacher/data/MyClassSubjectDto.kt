/*
 * Subject record with a numeric id, a name and a short text, none of them defaulted.
 */
package ru.lannerel.journalteacher.data

data class MyClassSubjectDto(
    val id: Long,
    val name: String,
    val short: String
)
