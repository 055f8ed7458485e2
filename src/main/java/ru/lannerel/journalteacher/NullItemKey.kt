/*
 * A function object that returns null for any argument, whatever its type.
 */
package ru.lannerel.journalteacher

object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?) = null
}
