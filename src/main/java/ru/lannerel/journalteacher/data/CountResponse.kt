/*
 * Reply carrying one count, zero by default, with the ok flag and an optional error.
 */
package ru.lannerel.journalteacher.data

data class CountResponse(
    val ok: Boolean,
    val count: Int = 0,
    val error: String? = null
)
