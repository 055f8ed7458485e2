/*
 * Wraps another schedule comparator, and only when that comparator reports a tie does it order
 * lessons by subject_name.
 */
package ru.lannerel.journalteacher

import ru.lannerel.journalteacher.data.ScheduleLessonDto

internal class ThenBySubjectNameComparator(
    private val thenBy: Comparator<ScheduleLessonDto>,
) : Comparator<ScheduleLessonDto> {
    override fun compare(a: ScheduleLessonDto, b: ScheduleLessonDto): Int {
        val result = thenBy.compare(a, b)
        return if (result != 0) result else {
            // When these comparators are nested, the outermost key is compared last, so
            // ThenBySubjectNameComparator(ThenByNumComparator(base)) checks the subject only after
            // the base key and the number.
            compareValues(a.subject_name, b.subject_name)
        }
    }
}
