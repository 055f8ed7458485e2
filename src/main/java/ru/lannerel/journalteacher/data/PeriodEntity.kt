/*
 * Stores one study period as a Room row, keyed by its id.
 */
package ru.lannerel.journalteacher.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * number falls back to 0 when not given.
 */
@Entity(tableName = "periods")
data class PeriodEntity(
    @PrimaryKey val id: Long,
    val name: String,
    val start: String,
    val finish: String,
    val number: Int = 0,
)
