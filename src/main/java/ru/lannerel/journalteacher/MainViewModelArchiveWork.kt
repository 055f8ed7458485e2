package ru.lannerel.journalteacher

import ru.lannerel.journalteacher.data.IssueDto

suspend fun MainViewModel.archiveWork(issueId: Long, restore: Boolean) {
    if (issueId <= 0L) return
    // Every exit after this point removes the id again.
    issueBusyIds.value = issueBusyIds.value + issueId
    val response = runCatching { repo.archiveWork(issueId, restore) }
    if (response.isFailure) {
        message.value = response.exceptionOrNull()?.message ?: "Не удалось изменить работу"
        issueBusyIds.value = issueBusyIds.value - issueId
        return
    }
    message.value = response.getOrThrow().message.orEmpty().ifBlank {
        if (restore) "Работа возвращена из архива" else "Работа в архиве"
    }
    // Patch the cached list locally instead of reloading it.
    _issues.value = _issues.value.map { issue: IssueDto ->
        if (issue.id == issueId) issue.copy(isArchived = !restore) else issue
    }
    val detail = _issueResults.value
    // Refresh only an open detail for this issue; reload failures keep the old one.
    if (detail?.issue?.id == issueId) {
        runCatching { repo.loadIssueResults(issueId) }
            .onSuccess { _issueResults.value = it }
    }
    issueBusyIds.value = issueBusyIds.value - issueId
}
