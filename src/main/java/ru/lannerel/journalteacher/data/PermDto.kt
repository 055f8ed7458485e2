package ru.lannerel.journalteacher.data

/** Razreshenie: klyuch i podpis. */
data class PermDto(
    val key: String? = null,
    val label: String? = null
)
