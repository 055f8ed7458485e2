/*
 * Maps any valid index of the list to a null content type; an out-of-range index throws.
 */
package ru.lannerel.journalteacher

class IndexedItemContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
