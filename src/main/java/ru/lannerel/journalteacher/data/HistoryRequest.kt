package ru.lannerel.journalteacher.data

// -- История изменений --
data class HistoryRequest(
    val token: String,
    val pair: String,
)
