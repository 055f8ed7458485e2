/*
 * Wraps another schedule comparator, and only when that comparator reports a tie does it order
 * lessons by class_name.
 */
package ru.lannerel.journalteacher

import ru.lannerel.journalteacher.data.ScheduleLessonDto

internal class ThenByClassNameComparator(
    private val thenBy: Comparator<ScheduleLessonDto>,
) : Comparator<ScheduleLessonDto> {
    override fun compare(a: ScheduleLessonDto, b: ScheduleLessonDto): Int {
        val result = thenBy.compare(a, b)
        return if (result != 0) result else {
            // Names compare as strings, and compareValues puts null names first.
            compareValues(a.class_name, b.class_name)
        }
    }
}
