/*
 * Pairs a token with the id of the material to delete.
 */
package ru.lannerel.journalteacher.data

data class MaterialDeleteRequest(val token: String, val material_id: Long)
