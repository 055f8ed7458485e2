/*
 * Adapts a two-argument key function to an index-only lookup by passing the list item found at
 * that index.
 */
package ru.lannerel.journalteacher

class IndexedItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
