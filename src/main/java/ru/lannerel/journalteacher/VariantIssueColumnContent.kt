/*
 * Shows the issuing settings for a variant inside the caller's column: an opening and closing date
 * pair, a time-limit stepper, an attempt stepper and two on/off options. Every value lives in a
 * state holder the caller owns, and each control writes straight into its holder, so the caller
 * reads the results from those holders. The caller also computes datesOk; this code only shows a
 * warning from it and never blocks input.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.VariantIssueColumnContent(
    datesOk: Boolean,
    opens: MutableState<String>,
    closes: MutableState<String>,
    minutes: MutableIntState,
    attempts: MutableIntState,
    shuffle: MutableState<Boolean>,
    showAnswers: MutableState<Boolean>
) {
    // Each date field gets weight 1f, so the two split the row's width equally after the 8 dp gap.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        DateChoiceField(
            "Открыть с",
            opens.value,
            { opens.value = it },
            Modifier.weight(1f)
        )
        DateChoiceField(
            "Закрыть",
            closes.value,
            { closes.value = it },
            Modifier.weight(1f)
        )
    }
    // The warning depends only on the datesOk flag the caller passes, and both date fields stay
    // editable while it shows.
    if (!datesOk) Text("Дата закрытия раньше даты открытия", color = bad, fontSize = 11.sp)
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Минут на работу",
            Modifier.weight(1f),
            color = ink
        )
        // The limit drops in 5-minute steps and never goes below 0, so from 3 a tap gives 0 rather
        // than -2.
        IconButton(onClick = { minutes.intValue = (minutes.intValue - 5).coerceAtLeast(0) }) {
            Icon(
                Icons.Default.Remove,
                null
            )
        }
        // A limit of 0 is shown as a "no limit" label instead of a number.
        Text(
            if (minutes.intValue == 0) "без лимита" else minutes.intValue.toString(),
            color = deep,
            fontWeight = FontWeight.Bold
        )
        // The limit is capped at 240, so from 238 a tap gives 240. A value off the 5-minute grid
        // stays off it until it reaches a bound.
        IconButton(onClick = { minutes.intValue = (minutes.intValue + 5).coerceAtMost(240) }) {
            Icon(
                Icons.Default.Add,
                null
            )
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Попыток",
            Modifier.weight(1f),
            color = ink
        )
        // The two coerce calls keep attempts within 1..10, so at least one attempt always remains.
        IconButton(onClick = {
            attempts.intValue = (attempts.intValue - 1).coerceAtLeast(1)
        }) { Icon(Icons.Default.Remove, null) }
        Text(
            attempts.intValue.toString(),
            color = deep,
            fontWeight = FontWeight.Bold
        )
        IconButton(onClick = {
            attempts.intValue = (attempts.intValue + 1).coerceAtMost(10)
        }) { Icon(Icons.Default.Add, null) }
    }
    // Tapping anywhere on the row flips shuffle, the same as using the switch.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { shuffle.value = !shuffle.value },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "Перемешивать вопросы",
            Modifier.weight(1f),
            color = ink
        )
        Switch(checked = shuffle.value, onCheckedChange = { shuffle.value = it })
    }
    // Works the same way for showAnswers: a tap on the row or on the switch flips the flag.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { showAnswers.value = !showAnswers.value },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "Показать ответы после сдачи",
            Modifier.weight(1f),
            color = ink
        )
        Switch(checked = showAnswers.value, onCheckedChange = { showAnswers.value = it })
    }
}
