/*
 * A request body that carries a token for materials.
 */
package ru.lannerel.journalteacher.data

data class MaterialsRequest(val token: String)
