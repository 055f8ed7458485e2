package ru.lannerel.journalteacher.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Oflayn ochered operatsiyi (yacheyka otsenki po studentu).
 */
@Entity(tableName = "pending_marks")
data class PendingMarkOp(
    @PrimaryKey val opId: String,
    val pairKey: String,
    val periodId: Long,
    val lessonId: Long,
    val studentId: Long,
    val value: String,
    val createdAt: Long = System.currentTimeMillis(),
    val lastError: String = ""
)
