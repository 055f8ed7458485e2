/*
 * Key function that ignores its argument and always returns null.
 */
package ru.lannerel.journalteacher

val itemsNullKey = { _: Any? -> null }
