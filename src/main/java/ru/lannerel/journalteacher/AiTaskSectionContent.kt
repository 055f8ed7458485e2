/*
 * Lays out a settings section in a column: a heading, chips for question kinds, a row pairing a
 * bounded question-count stepper with a grade text field, and a row of difficulty chips. Each
 * control writes straight into the caller-owned state passed in, so the caller keeps every choice
 * and this code holds none.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.AiTaskSectionContent(
    kinds: MutableState<Set<String>>,
    count: MutableIntState,
    grade: MutableState<String>,
    level: MutableState<String>,
) {
    Text(
        "Типы вопросов",
        color = deep,
        fontWeight = FontWeight.Bold
    )

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        KindsChipsContent(kinds)
    }

    Spacer(modifier = Modifier.height(8.dp))

    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Passes 3 and 60 as the limits for the question count, and each new value is written back
        // into count.
        StepperField(
            "Вопросов",
            count.intValue,
            3,
            60,
            { count.intValue = it },
            Modifier.weight(1f)
        )
        // Both fields take weight 1f, so the row's width is split evenly between them.
        OutlinedTextField(
            value = grade.value,
            // the grade text is capped at 20 characters
            onValueChange = { grade.value = it.take(20) },
            modifier = Modifier.weight(1f),
            label = { Text("Класс") },
            singleLine = true
        )
    }

    Spacer(modifier = Modifier.height(8.dp))

    Text(
        "Сложность",
        color = ink3,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold
    )

    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // One chip shows as selected only when level holds one of these three strings, and any
        // other value leaves all three unselected. A click replaces level with that chip's own
        // string.
        for (l in listOf("лёгкая", "обычная", "сложная")) {
            FilterChip(
                selected = level.value == l,
                onClick = { level.value = l },
                label = { Text(l) }
            )
        }
    }
}
