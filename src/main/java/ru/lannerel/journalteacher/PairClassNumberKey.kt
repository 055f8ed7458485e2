package ru.lannerel.journalteacher

import ru.lannerel.journalteacher.data.PairEntity

internal object PairClassNumberKey : (PairEntity) -> Comparable<*> {
    override fun invoke(pair: PairEntity): Comparable<*> {
        // Only leading digits count, after optional spaces: " 10A" gives 10, sorting it after 9.
        val match = Regex("^\\s*(\\d+)").find(pair.className)
        // Классы без номера в начале названия идут в конец.
        return match?.groupValues?.get(1)?.toIntOrNull() ?: 999
    }
}
