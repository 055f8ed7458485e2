/*
 * Bundles group and pair text with VariantDto and VariantStudentDto lists, an ok flag and error;
 * either list may be null.
 */
package ru.lannerel.journalteacher.data

data class VariantsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val group: String? = null,
    val pair: String? = null,
    val variants: List<VariantDto>? = null,
    val students: List<VariantStudentDto>? = null
)
