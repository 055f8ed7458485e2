/*
 * Carries a reply describing an app version; ok and available default to false, size to zero.
 */
package ru.lannerel.journalteacher.data

data class AppVersionResponse(
    val ok: Boolean = false,
    val available: Boolean = false,
    val version: String? = null,
    val size: Long = 0,
    val updated: String? = null,
    val url: String? = null,
    val page: String? = null,
)
