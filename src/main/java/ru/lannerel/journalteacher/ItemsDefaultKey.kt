/*
 * Key function that returns null for any item, whatever its value.
 */
package ru.lannerel.journalteacher

object ItemsDefaultKey: (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
