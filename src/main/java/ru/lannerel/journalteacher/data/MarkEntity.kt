/*
 * Room row in the "marks" table, where pair key, lesson and student together form the primary key.
 */
package ru.lannerel.journalteacher.data

import androidx.room.Entity

@Entity(tableName = "marks", primaryKeys = ["pairKey", "lessonId", "studentId"])
data class MarkEntity(
    val pairKey: String,
    val lessonId: Long,
    val studentId: Long,
    val value: String,
)
