package ru.lannerel.journalteacher

import ru.lannerel.journalteacher.data.IssueDto

class IssueIdDescendingComparator : Comparator<IssueDto> {
    /**
     * Comparing b before a puts higher ids first.
     */
    override fun compare(a: IssueDto, b: IssueDto): Int = compareValues(b.id, a.id)
}
