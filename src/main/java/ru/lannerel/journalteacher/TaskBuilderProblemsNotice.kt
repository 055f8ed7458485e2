/*
 * Shows a one-line notice with the count of unfilled questions, telling the user they are
 * highlighted and can be completed or deleted.
 */
package ru.lannerel.journalteacher

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class TaskBuilderProblemsNotice(private val problems: Int) {
    /**
     * An AnimatedVisibilityScope extension, so it can only be called inside an AnimatedVisibility
     * content block.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Text(
            "Не заполнено вопросов: $problems — они подсвечены. Их можно дописать или удалить.",
            color = bad,
            fontSize = 11.sp,
            modifier = Modifier.padding(bottom = 6.dp)
        )
    }
}
