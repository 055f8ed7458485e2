/*
 * Describes one lesson file; every field has a default, so omitted values still construct it.
 */
package ru.lannerel.journalteacher.data

data class LessonFileDto(
    val id: Long = 0L,
    val name: String? = null,
    val size: Long = 0L,
    val size_text: String? = null,
    val created: String? = null,
    val author: String? = null
)
