/*
 * Pairs an ok flag with an optional profile or error, both defaulting to null.
 */
package ru.lannerel.journalteacher.data

data class ProfileResponse(
    val ok: Boolean,
    val profile: ProfileDto? = null,
    val error: String? = null
)
