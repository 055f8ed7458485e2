/*
 * Reply for viewing a check, where every field has a default and check can be null.
 */
package ru.lannerel.journalteacher.data

data class CheckViewResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val check: CheckFullDto? = null
)
