package ru.lannerel.journalteacher.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Oflayn ochered operatsiyasi (urok yozuvi).
 */
@Entity(tableName = "pending_lesson_ops")
data class PendingLessonOp(
    @PrimaryKey val opId: String,
    val kind: String,
    val pairKey: String,
    val periodId: Long,
    val lessonId: Long,
    val date: String = "",
    val topic: String = "",
    val homework: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val lastError: String = ""
)
