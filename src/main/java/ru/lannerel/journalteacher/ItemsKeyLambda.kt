/*
 * Maps a list index to the key computed for the item there.
 */
package ru.lannerel.journalteacher

class ItemsKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (@ParameterName(name = "index") Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
