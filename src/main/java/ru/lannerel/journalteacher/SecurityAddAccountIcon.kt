/*
 * Draws an icon that shows a close glyph while addAccountOpen is true and an add-person glyph
 * otherwise.
 */
package ru.lannerel.journalteacher

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SecurityAddAccountIcon(private val addAccountOpen: MutableState<Boolean>) {

    @Composable
    operator fun invoke() {
        // Reading addAccountOpen.value here makes the icon recompose whenever that state changes.
        // The null contentDescription marks it as decorative for accessibility services.
        Icon(
            if (addAccountOpen.value) Icons.Outlined.Close else Icons.Outlined.PersonAdd,
            contentDescription = null,
            tint = deep3
        )
    }

}
