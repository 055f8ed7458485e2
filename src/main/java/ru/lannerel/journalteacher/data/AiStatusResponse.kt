package ru.lannerel.journalteacher.data

// ===== ИИ-помощник =====
data class AiStatusResponse(val ok: Boolean, val available: Boolean = false, val error: String? = null)
