/*
 * Room row for the pairs table, keyed by a string stored in column pairKey.
 */
package ru.lannerel.journalteacher.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Class and subject names are stored under classTitle and subjectTitle; pairId defaults to zero.
 */
@Entity(tableName = "pairs")
data class PairEntity(
    @PrimaryKey @ColumnInfo(name = "pairKey") val key: String,
    val classId: Long,
    @ColumnInfo(name = "classTitle") val className: String,
    val subjectId: Long,
    @ColumnInfo(name = "subjectTitle") val subjectName: String,
    val pairId: Long = 0,
)
