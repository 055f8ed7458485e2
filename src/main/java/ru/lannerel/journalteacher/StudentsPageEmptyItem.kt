/*
 * Lazy-list item that shows an empty state with a groups icon, worded from the students response.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.runtime.Composable

import ru.lannerel.journalteacher.data.StudentsResponse

internal class StudentsPageEmptyItem(
    private val d: StudentsResponse,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) { StudentsPageEmptyItemBody(scope) }

    @Composable
    private fun StudentsPageEmptyItemBody(scope: LazyItemScope) {
        EmptyState(Icons.Outlined.Groups,
            if (d.students.isNullOrEmpty()) "В классе пока нет учеников" else "Никого не нашли",
            if (d.can_edit) "Нажмите «Добавить учеников» и впишите список" else "")
    }
}
