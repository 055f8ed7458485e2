/*
 * Both fields have defaults, so IdName() gives id 0 and a null name.
 */
package ru.lannerel.journalteacher.data

data class IdName(val id: Long = 0, val name: String? = null)
