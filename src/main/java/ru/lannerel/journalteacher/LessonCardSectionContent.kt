package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lannerel.journalteacher.data.LessonCardDto

@Composable
internal fun ColumnScope.lessonCardSectionContent(c: LessonCardDto) {
    // The reason is always shown first, even when empty.
    Text(c.readonly_reason, color = ink2, fontWeight = FontWeight.SemiBold)
    // Topic, homework and teacher lines appear only when non-blank, so blank fields add no label
    // or padding.
    if (c.topic.isNotBlank()) {
        Text("Тема: ${c.topic}", color = ink, modifier = Modifier.padding(top = 6.dp))
    }
    if (c.homework.isNotBlank()) {
        Text("ДЗ: ${c.homework}", color = ink2, modifier = Modifier.padding(top = 4.dp))
    }
    if (c.teacher_name.isNotBlank()) {
        Text(
            "Учитель: ${c.teacher_name}",
            color = ink3,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
