/*
 * Minimal pair of a numeric id and a name, both required, with no defaults.
 */
package ru.lannerel.journalteacher.data

data class NamedDto(val id: Long, val name: String)
