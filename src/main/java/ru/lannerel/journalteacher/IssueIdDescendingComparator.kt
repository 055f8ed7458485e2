package ru.lannerel.journalteacher

import kotlin.comparisons.compareValues

import ru.lannerel.journalteacher.data.IssueDto

class IssueIdDescendingComparator<T> : Comparator<T> {
    /**
     * Comparing b before a puts higher ids first; items must be IssueDto.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as IssueDto).id, (a as IssueDto).id)
}
