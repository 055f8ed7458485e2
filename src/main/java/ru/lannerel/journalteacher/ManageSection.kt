package ru.lannerel.journalteacher

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * As a data class, it compares equal on all four fields.
 */
internal data class ManageSection(
    val key: String,
    val title: String,
    val subtitle: String,
    val icon: ImageVector
)
