/*
 * Holds one variant's id, title, label and question count; every field has a default.
 */
package ru.lannerel.journalteacher.data

data class VariantDto(
    val id: Long = 0,
    val title: String? = null,
    val label: String? = null,
    val questions: Int = 0
)
