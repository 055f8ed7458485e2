/*
 * Bundles a token, pending ops and pull data into one request, and lesson_ops defaults to an empty
 * list.
 */
package ru.lannerel.journalteacher.data

data class SyncRequest(
    val token: String,
    val ops: List<SyncOpDto>,
    val lesson_ops: List<LessonSyncOpDto> = emptyList(),
    val pull: PullDto
)
