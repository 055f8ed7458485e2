/*
 * One sheet's fixed id plus its params, held in Compose state so readers recompose on change; null
 * until set.
 */
package ru.lannerel.journalteacher

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class SheetEntry(val id: Long) {
    var params: SheetParams? by mutableStateOf(null)
}
