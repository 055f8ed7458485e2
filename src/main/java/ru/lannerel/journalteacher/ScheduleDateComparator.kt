/*
 * Orders schedule lessons by ascending date, and compareValues puts null dates first.
 */
package ru.lannerel.journalteacher

import ru.lannerel.journalteacher.data.ScheduleLessonDto

internal class ScheduleDateComparator : Comparator<ScheduleLessonDto> {
    override fun compare(a: ScheduleLessonDto, b: ScheduleLessonDto): Int {
        return compareValues(a.date, b.date)
    }
}
