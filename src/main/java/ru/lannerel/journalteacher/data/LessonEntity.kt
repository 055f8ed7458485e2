package ru.lannerel.journalteacher.data

// ===== Уроки (Темы уроков) =====

data class LessonEntity(
    val pairKey: String,
    val id: Long,
    val periodId: Long,
    val date: String,
    val topic: String,
    val homework: String = ""
)
