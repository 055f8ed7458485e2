package ru.lannerel.journalteacher

import kotlin.text.isBlank

internal suspend fun MainViewModel.refreshHistory(pair: String) {
    if (pair.isBlank()) return
    // A failed refresh keeps the last history and reports through message.
    runCatching { repo.loadHistory(pair) }
        .onSuccess { _history.value = it }
        .onFailure { message.value = it.message ?: "Не удалось получить историю" }
}
