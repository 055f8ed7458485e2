package ru.lannerel.journalteacher

internal suspend fun MainViewModel.loadSubmission(submissionId: Long) {
    // A non-positive id loads nothing and leaves the current detail unchanged.
    if (submissionId <= 0) return
    busy.value = true
    // Cleared first so a failed load never shows the previous submission.
    _submissionDetail.value = null
    runCatching { repo.loadSubmission(submissionId) }
        .onSuccess { _submissionDetail.value = it }
        .onFailure { message.value = it.message ?: "Не удалось открыть работу ученика" }
    busy.value = false
}
