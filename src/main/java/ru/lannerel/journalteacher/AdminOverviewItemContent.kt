/*
 * Shows admin dashboard totals as rows of paired metric tiles inside one lazy list item. Each row
 * is gated by a permission entry in the dashboard data. Content is an extension on LazyItemScope,
 * so it can only be called from a lazy list item's content.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Grading
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.ManageAccounts
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.School
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.lannerel.journalteacher.data.AdminDashboardDto

/**
 * The dashboard snapshot is only read here and is never changed.
 */
internal class AdminOverviewItemContent(
    private val d: AdminDashboardDto
) {

    // Counter rows are shown only for the sections listed in the dashboard permissions.
    @Composable
    fun LazyItemScope.Content() {
        // If none of the three checks match, the column renders with no children.
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // The checks are independent, so rows always appear in the order school, people,
            // journal, whatever order perms uses.
            if (d.perms.contains("school")) {
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    // Giving both tiles weight 1f splits the row width equally between them.
                    AdminMetric("Классы", d.counts.classes.toString(), Icons.Outlined.School, Modifier.weight(1f))
                    AdminMetric("Ученики", d.counts.students.toString(), Icons.Outlined.Groups, Modifier.weight(1f))
                }
            }

            if (d.perms.contains("people")) {
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    AdminMetric("Учителя", d.counts.teachers.toString(), Icons.Outlined.Person, Modifier.weight(1f))
                    // The accounts tile is the sum of student and parent accounts, so 120 plus 80
                    // shows "200". Teachers are counted only in the tile beside it.
                    AdminMetric("Аккаунты", (d.counts.student_accounts + d.counts.parent_accounts).toString(), Icons.Outlined.ManageAccounts, Modifier.weight(1f))
                }
            }

            if (d.perms.contains("journal")) {
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    // Lessons and marks are shown as raw totals with no formatting or grouping.
                    AdminMetric("Уроки", d.counts.lessons.toString(), Icons.Outlined.MenuBook, Modifier.weight(1f))
                    AdminMetric("Оценки", d.counts.marks.toString(), Icons.Outlined.Grading, Modifier.weight(1f))
                }
            }
        }
    }
}
