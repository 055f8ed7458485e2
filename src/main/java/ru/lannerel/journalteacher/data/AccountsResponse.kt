/*
 * Reply carrying a class name, a site and HandoutRow rows; ok defaults to false and the other
 * fields to null.
 */
package ru.lannerel.journalteacher.data

data class AccountsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val class_name: String? = null,
    val rows: List<HandoutRow>? = null,
    val site: String? = null,
)
