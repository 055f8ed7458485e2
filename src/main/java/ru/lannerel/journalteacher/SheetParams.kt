/*
 * Bundles a sheet's display settings, its dismiss and height callbacks, and its column content,
 * which is handed a dismiss function to call.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

internal class SheetParams(
    val title: String?,
    val maxWidth: Dp,
    val modifier: Modifier,
    val onDismiss: () -> Unit,
    val onHeightChanged: (Int) -> Unit,
    val content: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit,
)
