/*
 * Builds the screen for issuing an existing assignment again as a new one, with the teacher's
 * choice of recipients, new dates, test settings and whether to hide the original. ReissuePage
 * seeds its local state from the given IssueDto, keyed by issue.id, and edits it through the
 * private ChoiceRow and the shared StepRow and SwitchRow. Only the final button reads all of that
 * state, handing it to vm.reissue together with the onDone callback. The busy flag from the view
 * model is passed to SectionPage.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.lannerel.journalteacher.data.IssueDto
import java.time.LocalDate
import java.time.temporal.ChronoUnit

@Composable
fun ReissuePage(vm: MainViewModel, issue: IssueDto, onBack: () -> Unit, onDone: () -> Unit) {
    val busy by vm.busy.collectAsStateWithLifecycle()
    // Remembered once, so the default dates stay fixed for as long as this composition lives, even
    // if the day changes while the screen is open.
    val today = remember { LocalDate.now() }

    // Default: the retry runs for the same length as the original
    // window — a fresh full window from today. The teacher adjusts freely.
    val originalDays = remember(issue.id) {
        // Either date may fail to parse. Any throwable falls back to a 7-day window instead of
        // crashing the screen.
        try {
            // The difference is exclusive of the closing day, and the result is clamped to 0..60.
            // For example, opening on the 1st and closing on the 8th of a month gives 7, and a
            // closing date before the opening date gives 0.
            ChronoUnit.DAYS.between(
                LocalDate.parse(issue.opens), LocalDate.parse(issue.closes),
            ).coerceIn(0, 60)
        } catch (e: Throwable) { 7L }
    }

    // Every field below is keyed by issue.id, so opening another issue resets the form, while a
    // configuration change keeps the teacher's edits.
    var opensAt by rememberSaveable(issue.id) { mutableStateOf(today.toString()) }
    var closesAt by rememberSaveable(issue.id) { mutableStateOf(today.plusDays(originalDays).toString()) }
    var minutes by rememberSaveable(issue.id) { mutableIntStateOf(issue.minutes) }
    // Zero means unlimited attempts in the stepper below. Coercing to at least 1 means an original
    // with 0 starts the retry at 1 attempt.
    var attempts by rememberSaveable(issue.id) { mutableIntStateOf(issue.attempts.coerceAtLeast(1)) }
    var shuffle by rememberSaveable(issue.id) { mutableStateOf(issue.shuffle) }
    var showAfter by rememberSaveable(issue.id) { mutableStateOf(issue.show_answers) }
    var strictTime by rememberSaveable(issue.id) { mutableStateOf(issue.strict_time) }
    var oneByOne by rememberSaveable(issue.id) { mutableStateOf(issue.one_by_one) }

    // Clamped so inconsistent counts, where done exceeds total, never show a negative number. For
    // example, total 25 and done 20 give 5.
    val missing = (issue.total - issue.done).coerceAtLeast(0)
    // Default scope: assign the retry to whoever hasn't passed yet (only
    // meaningful if at least one student has already completed it).
    var onlyMissing by rememberSaveable(issue.id) { mutableStateOf(issue.done > 0 && missing > 0) }
    // When true, the original is hidden. The switch is labelled "hide original" and the value is
    // passed to reissue as hideOld.
    var keepOriginal by rememberSaveable(issue.id) { mutableStateOf(true) } // dim the old one

    // Compares the raw strings rather than parsed dates. This matches calendar order only while
    // both values are ISO yyyy-MM-dd text, as LocalDate.toString produces.
    val datesValid = closesAt >= opensAt

    SectionPage(
        title = "ВЫДАТЬ СНОВА",
        subject = issue.title,
        clazz = "${issue.class_name} · ${issue.subject_name}",
        onBack = onBack,
        busy = busy,
    ) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Text(
                "Создаём НОВОЕ назначение — оценки первого захода сохраняются, пересдающим откроется новый вход. Вы сами выбираете, кому и на какой срок.",
                color = ink, fontSize = 12.sp,
            )
        }

        // ── Who ─────────────────────────────────────────────────────────
        item {
            AppCard {
                Text("КОМУ ВЫДАТЬ", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = ink3, letterSpacing = 0.6.sp)
                Spacer(Modifier.height(8.dp))
                // The two rows act as one radio group over onlyMissing. The whole-class row is
                // selected whenever the other one is not.
                ChoiceRow(selected = !onlyMissing, title = "Всем классу", subtitle = "для повышения оценок") {
                    onlyMissing = false
                }
                // Disabled when nobody is missing, so onlyMissing cannot be switched on through
                // the UI when missing is 0.
                ChoiceRow(
                    selected = onlyMissing,
                    title = "Только не сдавшим",
                    subtitle = if (missing > 0) "$missing ученик(ов) без зачёта" else "пока некому — все сдали",
                    enabled = missing > 0,
                ) { onlyMissing = true }
            }
        }

        // ── Dates (defaults: today → +days; change anything) ────────────
        item {
            AppCard {
                Text("СРОКИ НОВОГО НАЗНАЧЕНИЯ", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = ink3, letterSpacing = 0.6.sp)
                Spacer(Modifier.height(8.dp))
                DatePickerField(opensAt, "Открыть с", Modifier.fillMaxWidth()) { opensAt = it }
                Spacer(Modifier.height(8.dp))
                DatePickerField(closesAt, "Закрыть до", Modifier.fillMaxWidth()) { closesAt = it }
                // While the dates are invalid, this hint replaces the day count, and the create
                // button below is disabled.
                if (!datesValid) {
                    Text(
                        "Дата закрытия раньше даты открытия",
                        color = Color.Red, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp),
                    )
                } else {
                    // Inclusive count: equal opening and closing dates show 1 day, and 1st to 8th
                    // shows 8. Unparseable text shows 0 instead of throwing.
                    val days = try {
                        ChronoUnit.DAYS.between(LocalDate.parse(opensAt), LocalDate.parse(closesAt)).coerceAtLeast(0) + 1
                    } catch (e: Throwable) { 0L }
                    Text("$days дн. · по умолчанию — новый полный срок от сегодня", color = ink3, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }

        // ── Settings ----------------------------------------------------
        item {
            AppCard {
                Text("НАСТРОЙКИ", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = ink3, letterSpacing = 0.6.sp)
                Spacer(Modifier.height(4.dp))
                // Steps of 5 with a floor of 0, where 0 is shown as no limit. There is no upper
                // bound, so plus keeps adding 5.
                StepRow("Лимит времени, мин", if (minutes <= 0) "без лимита" else "$minutes", onMinus = { minutes = (minutes - 5).coerceAtLeast(0) }, onPlus = { minutes += 5 })
                Spacer(Modifier.height(6.dp))
                // Attempts cycle through 1..5 and 0 (unlimited). Minus from unlimited jumps to 5
                // and stops at 1. Plus from unlimited goes to 1 and is capped at 5. For example, 5
                // plus stays 5, and 1 minus stays 1.
                StepRow("Попытки", if (attempts == 0) "безлимит" else "$attempts", onMinus = {
                    attempts = when { attempts == 0 -> 5; attempts <= 1 -> 1; else -> attempts - 1 }
                }, onPlus = {
                    attempts = if (attempts == 0) 1 else (attempts + 1).coerceAtMost(5)
                })
                Spacer(Modifier.height(6.dp))
                SwitchRow("Перемешанные варианты", shuffle) { shuffle = it }
                SwitchRow("Показать ответы после сдачи", showAfter) { showAfter = it }
                SwitchRow("Строгое время — пауза недоступна", strictTime) { strictTime = it }
                SwitchRow("Один вопрос за раз", oneByOne) { oneByOne = it }
            }
        }

        // ── Original handling ----------------------------------------------
        item {
            AppCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Спрятать исходное назначение", color = ink, fontSize = 13.sp)
                        Text(
                            "старое станет серым «архивом» на главном экране; оценки сохранены",
                            color = ink3, fontSize = 11.sp,
                        )
                    }
                    // The switch is bound directly to keepOriginal, so checked means the original
                    // will be hidden.
                    Switch(checked = keepOriginal, onCheckedChange = { keepOriginal = it })
                }
            }
        }

        // ── Create ---------------------------------------------------------
        item {
            // The lambda captures the current state values at click time. onDone is only
            // forwarded, so navigation happens when the view model calls it back, not on the click
            // itself.
            Button(
                modifier = Modifier.fillMaxWidth(),
                enabled = datesValid,
                onClick = {
                    vm.reissue(
                        issue = issue,
                        opens = opensAt, closes = closesAt,
                        minutes = minutes, attempts = attempts,
                        shuffle = shuffle, showAnswers = showAfter,
                        strictTime = strictTime, oneByOne = oneByOne,
                        onlyMissing = onlyMissing, hideOld = keepOriginal,
                        onDone = { onDone() },
                    )
                },
            ) { Text("Создать пересдачу", color = Color.White) }
        }
    }
    }
}

// =====================================================================
//  Generic bits
// =====================================================================

@Composable
private fun ChoiceRow(selected: Boolean, title: String, subtitle: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The whole row is the touch target. Clip comes before clickable, so the ripple follows the
    // rounded corners.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The RadioButton gets the same onClick and enabled values as the row, so tapping either
        // one behaves the same.
        RadioButton(selected = selected, onClick = onClick, enabled = enabled)
        Column {
            // A disabled choice greys its title but keeps the subtitle colour, so the reason it is
            // unavailable stays readable.
            Text(title, color = if (enabled) ink else ink3)
            Text(subtitle, color = ink3, fontSize = 11.sp)
        }
    }
}

/**
 * Shows a label, a minus button, the current value and a plus button. All clamping and wrapping is
 * left to the caller's onMinus and onPlus lambdas, and value is shown exactly as given.
 */
@Composable
fun StepRow(label: String, value: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = ink)
        IconButton(onClick = onMinus) { Text("−", fontWeight = FontWeight.Bold) }
        // A minimum width keeps the buttons from shifting when the value text changes length, for
        // example between a number and the no-limit text.
        Text(value, Modifier.widthIn(min = 44.dp), color = deep, fontWeight = FontWeight.Bold)
        IconButton(onClick = onPlus) { Text("+", fontWeight = FontWeight.Bold) }
    }
}

/**
 * A labelled switch that can be toggled from anywhere on its row. The caller owns the state and
 * receives the requested new value.
 */
@Composable
fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable { onChange(!checked) }
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = ink, fontSize = 14.sp)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
