package ru.lannerel.journalteacher.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

// ===== Уроки (Темы уроков) =====

@Entity(tableName = "lessons")
data class LessonEntity(
    val pairKey: String,
    @PrimaryKey val id: Long,
    val periodId: Long,
    @ColumnInfo(name = "dateIso") val date: String,
    val topic: String,
    val homework: String = "",
    val number: Int = 0,
)
