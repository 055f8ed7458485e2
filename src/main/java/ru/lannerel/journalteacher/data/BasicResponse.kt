/*
 * Minimal reply: ok must always be given, while error is optional and defaults to null.
 */
package ru.lannerel.journalteacher.data

data class BasicResponse(val ok: Boolean, val error: String? = null)
