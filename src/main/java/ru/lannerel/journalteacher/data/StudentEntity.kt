package ru.lannerel.journalteacher.data

import androidx.room.Entity

/**
 * As a data class, equality and hashing use pairKey, id, name and position together.
 */
@Entity(tableName = "students", primaryKeys = ["pairKey", "id"])
data class StudentEntity(val pairKey: String, val id: Long, val name: String, val position: Int = 0)
