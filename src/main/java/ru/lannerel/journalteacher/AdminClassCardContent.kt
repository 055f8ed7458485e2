/*
 * Draws one admin class card row: the class name and its teacher on the left, the student and
 * lesson counts right-aligned, then an edit icon. The teacher is found in the response's teacher
 * list by id.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lannerel.journalteacher.data.AdminClassDto
import ru.lannerel.journalteacher.data.AdminClassesResponse

@Composable
fun ColumnScope.AdminClassCardContent(dto: AdminClassDto, response: AdminClassesResponse) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives this column the leftover width, so the counts and the icon stay pinned
        // to the right edge.
        Column(Modifier.weight(1f)) {
            Text(dto.name, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = ink)
            // Takes the first teacher whose id equals dto.teacher_user_id; if none matches, the
            // fixed fallback text is shown instead.
            Text(response.teachers.firstOrNull { it.id == dto.teacher_user_id }?.name ?: "Руководитель не назначен", fontSize = 11.sp, color = ink3)
        }

        Column(horizontalAlignment = Alignment.End) {
            Text("${dto.students} учеников", fontSize = 11.sp, color = deep3)
            Text("${dto.lessons} уроков", fontSize = 10.sp, color = ink3)
        }

        Spacer(Modifier.width(5.dp))
        Icon(Icons.Outlined.Edit, null, modifier = Modifier.size(18.dp), tint = deep3)
    }
}
