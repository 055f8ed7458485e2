/*
 * Reports the result of a save as an ok flag, a material_id that defaults to 0, and an optional
 * error.
 */
package ru.lannerel.journalteacher.data

data class MaterialSaveResponse(
    val ok: Boolean,
    val material_id: Long = 0L,
    val error: String? = null,
)
