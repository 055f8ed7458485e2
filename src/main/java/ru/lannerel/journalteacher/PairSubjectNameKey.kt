/*
 * Yields the subject name in lowercase, making comparisons on it case-insensitive.
 */
package ru.lannerel.journalteacher

import ru.lannerel.journalteacher.data.PairEntity

internal object PairSubjectNameKey : (PairEntity) -> Comparable<*> {
    override fun invoke(pair: PairEntity): Comparable<*> = pair.subjectName.lowercase()
}
