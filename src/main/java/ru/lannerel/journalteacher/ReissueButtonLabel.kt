/*
 * Draws the button's contents in a row: an 18 dp icon with no content description, a 7 dp gap,
 * then the text.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.ReissueButtonLabel(
    missing: Int,
    onlyMissing: MutableState<Boolean>
) {
    Icon(
        Icons.Outlined.Send,
        null,
        Modifier.size(18.dp)
    )

    Spacer(Modifier.width(7.dp))

    // Reading onlyMissing here recomposes the label on toggle; with missing 3 the text includes 3,
    // otherwise no count appears.
    Text(
        if (onlyMissing.value) {
            "Выдать снова — $missing уч."
        } else {
            "Выдать снова"
        }
    )
}
