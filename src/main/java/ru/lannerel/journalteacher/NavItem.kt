/*
 * Bundles a key, label and icon into one value, compared by all three.
 */
package ru.lannerel.journalteacher

import androidx.compose.ui.graphics.vector.ImageVector

data class NavItem(
    val key: String,
    val label: String,
    val icon: ImageVector
)
