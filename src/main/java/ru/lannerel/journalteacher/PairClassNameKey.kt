/*
 * Supplies a lowercase class name so sorting by it ignores letter case.
 */
package ru.lannerel.journalteacher

import ru.lannerel.journalteacher.data.PairEntity

internal object PairClassNameKey : (PairEntity) -> Comparable<*> {
    override fun invoke(pair: PairEntity): Comparable<*> = pair.className.lowercase()
}
