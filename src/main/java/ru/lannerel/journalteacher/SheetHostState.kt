/*
 * Observable sheet entry list; create() gives each entry a rising id but does not add it to
 * entries.
 */
package ru.lannerel.journalteacher

import androidx.compose.runtime.mutableStateListOf

internal class SheetHostState {
    val entries = mutableStateListOf<SheetEntry>()
    private var nextId = 1L
    fun create(): SheetEntry = SheetEntry(nextId++)
}
