/*
 * Wraps another schedule comparator and breaks its ties by lesson number.
 */
package ru.lannerel.journalteacher

import ru.lannerel.journalteacher.data.ScheduleLessonDto

internal class ThenByNumComparator(
    private val thenBy: Comparator<ScheduleLessonDto>,
) : Comparator<ScheduleLessonDto> {
    override fun compare(a: ScheduleLessonDto, b: ScheduleLessonDto): Int {
        val result = thenBy.compare(a, b)
        return if (result != 0) result else {
            // Null or non-positive numbers become 99, so num 0 against 3 compares 99 with 3 and
            // the numbered lesson comes first.
            val aNum = a.num?.takeIf { it > 0 } ?: 99
            val bNum = b.num?.takeIf { it > 0 } ?: 99
            compareValues(aNum, bNum)
        }
    }
}
