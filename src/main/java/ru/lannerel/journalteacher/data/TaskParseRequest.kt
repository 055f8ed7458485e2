package ru.lannerel.journalteacher.data

// ── Парсер ────────────────────────────────────────────────────────────
data class TaskParseRequest(val token: String, val text: String, val mode: String)
