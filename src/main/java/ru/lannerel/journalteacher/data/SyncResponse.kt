/*
 * Holds a sync outcome: the ok flag, the applied count, per-op and per-lesson results, and an
 * optional journal, with omitted fields defaulting to zero, empty or null.
 */
package ru.lannerel.journalteacher.data

data class SyncResponse(
    val ok: Boolean,
    val applied: Int = 0,
    val results: List<SyncResultDto> = emptyList(),
    val lesson_results: List<LessonSyncResultDto> = emptyList(),
    val journal: JournalDto? = null,
    val error: String? = null
)
