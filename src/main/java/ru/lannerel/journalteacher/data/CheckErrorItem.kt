/*
 * Same four fields as CheckErrorDto, but each is nullable and defaults to null.
 */
package ru.lannerel.journalteacher.data

data class CheckErrorItem(
    val was: String? = null,
    val should: String? = null,
    val why: String? = null,
    val kind: String? = null
)
