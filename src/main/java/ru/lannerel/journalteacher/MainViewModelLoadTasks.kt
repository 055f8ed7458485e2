package ru.lannerel.journalteacher

import kotlin.text.isBlank

internal suspend fun MainViewModel.loadTasks(pair: String) {
    if (pair.isBlank()) return
    // On failure the old tasks stay in place; only message changes.
    runCatching { repo.loadTasks(pair) }
        .onSuccess { _tasks.value = it }
        .onFailure { message.value = it.message ?: "Не удалось получить сборник заданий" }
}
