/*
 * Fills a column with the placeholder for a day without lessons: an icon, a title and a hint
 * worded for the shown date, and a full-width button that raises the add-lesson flag.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@Composable
internal fun ColumnScope.NoLessonsSection(shownDate: LocalDate, addLesson: MutableState<Boolean>) {
    // The icon gets no content description, so accessibility services treat it as decorative.
    Icon(
        Icons.Outlined.EventAvailable, null, Modifier.size(34.dp), tint = deep3
    )
    Spacer(Modifier.height(10.dp))
    // The title and the hint below it are both computed from the shown date, by noLessonsTitle and
    // noLessonsHint.
    Text(
        noLessonsTitle(shownDate),
        color = deep, fontSize = 17.sp, fontWeight = FontWeight.Bold
    )
    Text(
        noLessonsHint(shownDate),
        color = ink3, fontSize = 13.sp, lineHeight = 18.sp
    )
    // The larger gap separates the text block from the action button.
    Spacer(Modifier.height(16.dp))
    // Like the list button, this only sets the shared flag to true and never clears it; the caller
    // that owns the state decides when it goes back to false.
    Button(
        onClick = { addLesson.value = true },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = deep),
        shape = RoundedCornerShape(9.dp)
    ) { Text("Поставить замену") }
}
