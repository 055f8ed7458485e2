/*
 * Maps a list index to the content type of the item at that index.
 */
package ru.lannerel.journalteacher

class ItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (@ParameterName(name = "index") Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
