/*
 * Reply to adding a class: ok must be given, class_id defaults to zero and error to null.
 */
package ru.lannerel.journalteacher.data

data class AdminClassAddResponse(val ok: Boolean, val class_id: Long = 0, val error: String? = null)
