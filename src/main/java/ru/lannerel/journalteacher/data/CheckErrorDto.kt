/*
 * One error as was, should, why and kind strings, all defaulting to empty.
 */
package ru.lannerel.journalteacher.data

data class CheckErrorDto(
    val was: String = "",
    val should: String = "",
    val why: String = "",
    val kind: String = ""
)
