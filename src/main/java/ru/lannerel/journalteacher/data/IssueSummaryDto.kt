package ru.lannerel.journalteacher.data

/**
 * Counts default to zero, so the empty summary that IssueResultsResponse defaults to reads as
 * nothing issued.
 */
data class IssueSummaryDto(
    val total: Int = 0,
    val done: Int = 0,
    val waiting: Int = 0,
    val avg: Int = -1,   // -1 по умолчанию — среднего нет
)
