package ru.lannerel.journalteacher.data

/**
 * As a data class, equality and hashing use pairKey, id and name together.
 */
data class StudentEntity(val pairKey: String, val id: Long, val name: String)
