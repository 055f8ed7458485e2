package ru.lannerel.journalteacher.data

/** Отметка ученика о работе. */
data class WorkPresenceRequest(
    val token: String,
    val submission: String
)
