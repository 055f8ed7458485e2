/*
 * Reports an ok flag, a list of materials that is empty unless given, and an optional error.
 */
package ru.lannerel.journalteacher.data

data class MaterialsResponse(
    val ok: Boolean,
    val materials: List<MaterialDto> = emptyList(),
    val error: String? = null,
)
