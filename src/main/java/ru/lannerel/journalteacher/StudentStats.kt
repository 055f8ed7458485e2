package ru.lannerel.journalteacher

/** Средний балл + число пропусков ученика. */
internal data class StudentStats(val avg: String, val absent: Int)
