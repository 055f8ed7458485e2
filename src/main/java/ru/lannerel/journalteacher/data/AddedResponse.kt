/*
 * Reply with an ok flag, an optional error and an added count that defaults to zero.
 */
package ru.lannerel.journalteacher.data

data class AddedResponse(val ok: Boolean = false, val error: String? = null, val added: Int = 0)
