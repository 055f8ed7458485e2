package ru.lannerel.journalteacher

import kotlin.text.isBlank

internal suspend fun MainViewModel.prepareCheck(pair: String) {
    // A blank pair requests nothing and keeps the existing check options.
    if (pair.isBlank()) return
    runCatching { repo.loadCheckOptions(pair) }
        .onSuccess { _checkOptions.value = it }
        .onFailure { message.value = it.message ?: "Не удалось подготовить проверку" }
}
