/*
 * Full-width text button for a lazy list item that raises the add-lesson flag when tapped.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.AddLessonButton(addLesson: MutableState<Boolean>) {
    // The tap only sets the flag to true and never clears it, so tapping again while it is still
    // true changes no state.
    TextButton(
        onClick = { addLesson.value = true },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.textButtonColors(contentColor = deep3)
    ) { Text("Добавить занятие", fontSize = 12.sp) }
}
