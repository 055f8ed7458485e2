package ru.lannerel.journalteacher

suspend fun MainViewModel.loadReport(pair: String, period: Long) {
    if (pair.isBlank()) return
    reportBusy.value = true
    val result = runCatching { repo.loadReport(pair, period) }
    // On failure the previous report stays and online is left unchanged.
    if (result.isSuccess) {
        _report.value = result.getOrThrow()
        online.value = true
    } else {
        message.value = result.exceptionOrNull()?.message ?: "Не удалось получить ведомость"
    }
    reportBusy.value = false
}
