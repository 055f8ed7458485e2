package ru.lannerel.journalteacher.data

import androidx.room.ColumnInfo

/**
 * The cachedSchedule query gives no class_id or subject_id, so those two stay null; every other
 * column, topic and homework included, must be supplied.
 */
data class CachedScheduleRow(
    val id: Long,
    @ColumnInfo(name = "dateIso") val date: String,
    @ColumnInfo(name = "pairKey") val pair: String,
    val class_id: Long?,
    @ColumnInfo(name = "classTitle") val class_name: String,
    val subject_id: Long?,
    @ColumnInfo(name = "subjectTitle") val subject_name: String,
    val topic: String,
    val homework: String,
)
