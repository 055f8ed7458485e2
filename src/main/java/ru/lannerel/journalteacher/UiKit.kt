/*
 * Shared Compose building blocks for the journal screens: white bordered cards, a page with a back
 * header, empty states, small tags and chips, mark tiles, input fields, PIN dots, a number pad,
 * and date, plural and mark-colour helpers. Most composables are stateless: they draw what the
 * caller passes and report taps through callbacks. Only SimpleSelector and DatePickerField
 * remember a local open flag. Dates move as ISO yyyy-MM-dd strings and cross into the date picker
 * as UTC epoch millis and back. NumberPad keeps no PIN of its own, so the caller holds the entered
 * string, which PinDots can then draw.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

// ── Cards and pages ─────────────────────────────────────────────────────

@Composable
fun NativeMenuCard(icon: ImageVector, title: String, detail: String, onClick: () -> Unit) {
    // Clipping before clickable keeps the ripple inside the same 14dp rounded corners the card
    // draws, and makes the whole card the click target.
    Card(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, line),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(24.dp), tint = deep3)
            // weight(1f) gives the text column the width left after the two icons, so the chevron
            // stays at the right edge; a blank detail leaves a one-line card.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(title, color = ink, fontWeight = FontWeight.SemiBold)
                if (detail.isNotBlank()) Text(detail, color = ink3, fontSize = 12.sp, lineHeight = 16.sp)
            }
            Icon(Icons.Outlined.ChevronRight, null, tint = ink3)
        }
    }
}

/**
 * The compiler's calling form used by the More menu's cards from ModernMoreChecksItem to
 * ModernMoreHelpItem (plain classes that get the composer): it runs the card above in that
 * composer.
 */
@JvmName("NativeMenuCardInComposer")
fun NativeMenuCard(icon: ImageVector, title: String, detail: String, onClick: () -> Unit, composer: Composer, `$changed`: Int) {
    // The card call is wrapped in a composable lambda so that it runs in the caller's composition
    // when invoked with the given composer and change flags.
    val card: @Composable () -> Unit = { NativeMenuCard(icon, title, detail, onClick) }
    // The cast is unchecked. It works only because a composable lambda with no parameters can be
    // called as a function of (Composer, Int).
    @Suppress("UNCHECKED_CAST")
    (card as (Composer, Int) -> Unit)(composer, `$changed`)
}

/**
 * Draws the same white card, 14dp corners and 1dp border as the menu card, but takes the caller's
 * modifier and has no click handling; content goes in a column padded by 14dp.
 */
@Composable
fun SectionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, line),
    ) {
        Column(Modifier.padding(14.dp), content = content)
    }
}

/**
 * A SectionCard stretched to the full width.
 */
@Composable
fun AppCard(content: @Composable ColumnScope.() -> Unit) = SectionCard(Modifier.fillMaxWidth(), content)

/** A page with a back header: small title, subject, class line; a bar runs while busy. */
@Composable
fun SectionPage(
    title: String,
    subject: String,
    clazz: String,
    onBack: () -> Unit,
    busy: Boolean,
    content: @Composable () -> Unit,
) {
    // The page fills the screen over surface2 with a white header row. Content sits straight under
    // the header and the progress bar in the same column, with no padding or scrolling added here.
    Column(Modifier.fillMaxSize().background(surface2)) {
        Row(Modifier.fillMaxWidth().background(Color.White).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // "Назад" is the content description of the back button, which tests use to find and
            // press it.
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = deep) }
            Column(Modifier.weight(1f)) {
                Text(title, color = ink3, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)
                // A long subject wraps to at most two lines; the class line below is left out when
                // blank.
                Text(subject, color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
                if (clazz.isNotBlank()) Text(clazz, color = ink2, fontSize = 12.sp)
            }
        }
        // With no progress value the bar is indeterminate. It appears only while busy and pushes
        // the content down by its own height.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = deep3)
        content()
    }
}

@Composable
fun EmptyState(icon: ImageVector, title: String, subtitle: String) {
    // A centred column for a list with nothing to show; the subtitle line is dropped when blank.
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, Modifier.size(40.dp), tint = ink3)
        Text(title, Modifier.padding(top = 8.dp), color = ink, fontWeight = FontWeight.SemiBold)
        if (subtitle.isNotBlank()) Text(subtitle, Modifier.padding(top = 4.dp), color = ink3, fontSize = 12.sp)
    }
}

// ── Small pieces ────────────────────────────────────────────────────────

@Composable
fun Tag(text: String, fg: Color, bg: Color) {
    // A 999dp corner radius is larger than half of any tag's height, and rounded corners are
    // capped at half the size, so the tag is always a full pill.
    Text(
        text,
        Modifier.clip(RoundedCornerShape(999.dp)).background(bg).padding(horizontal = 8.dp, vertical = 2.dp),
        color = fg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun Chip(text: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // A thin FilterChip with a text label; while enabled is false the chip ignores taps.
    FilterChip(selected, onClick, label = { Text(text) }, enabled = enabled)
}

/** A bottom bar's label on one line, centred under its icon even where it is a little wider than its tab. */
@Composable
fun NavLabel(text: String, fontSize: TextUnit = TextUnit.Unspecified) {
    // wrapContentWidth(unbounded = true) lets the text measure wider than the tab allows while
    // staying centred on it. One line and zero letter spacing keep the text from wrapping.
    Text(text, Modifier.wrapContentWidth(unbounded = true), fontSize = fontSize, letterSpacing = 0.sp, maxLines = 1)
}

@Composable
fun MarkPill(mark: String, large: Boolean) {
    // A large tile is at least 40dp wide and 30dp tall, a small one 30dp by 22dp. Longer marks
    // widen the tile. The colour comes from the mark's first non-space character: "5" gives good,
    // and anything unknown gives ink3.
    Box(
        Modifier.widthIn(min = if (large) 40.dp else 30.dp).height(if (large) 30.dp else 22.dp)
            .clip(RoundedCornerShape(7.dp)).background(markTileColor(mark)).padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A blank mark shows a dash, on the ink3 tile that markTileColor gives when there is no
        // first character.
        Text(mark.ifBlank { "—" }, color = Color.White, fontSize = if (large) 15.sp else 12.sp, fontWeight = FontWeight.Bold)
    }
}

// ── Fields ──────────────────────────────────────────────────────────────

@Composable
fun SearchField(value: String, onChange: (String) -> Unit, placeholder: String) {
    // A full-width, single-line field. Each keystroke goes straight to onChange, and the field
    // shows only the value the caller passes back.
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(Icons.Outlined.Search, null) },
        singleLine = true,
    )
}

/** options: (id, name); onSelect gets the id. */
@Composable
fun SimpleSelector(label: String, current: String, options: List<Pair<String, String>>, onSelect: (String) -> Unit) {
    // The open flag is remembered separately for each selector and survives recomposition.
    var open by remember { mutableStateOf(false) }
    Box {
        // The button shows the current value as the caller gives it; it is not looked up among the
        // options.
        OutlinedButton(onClick = { open = true }, Modifier.fillMaxWidth()) {
            Text("$label: $current", color = ink)
        }
        // Dismissing the menu by tapping outside closes it without calling onSelect.
        DropdownMenu(open, { open = false }) {
            // Picking an item closes the menu and then passes the item's id. An empty options list
            // opens an empty menu.
            options.forEach { (id, name) ->
                DropdownMenuItem(text = { Text(name) }, onClick = { open = false; onSelect(id) })
            }
        }
    }
}

/** An Int between min and max with − and + buttons. */
@Composable
fun StepperField(label: String, value: Int, min: Int, max: Int, onChange: (Int) -> Unit, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(label, color = ink3, fontSize = 11.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // coerceIn throws when min > max, so callers must keep min ≤ max. It also pulls an
            // out-of-range value back in: with value 12 and max 10, minus sends 11 coerced to 10,
            // while plus stays disabled because 12 < 10 is false.
            IconButton(onClick = { onChange((value - 1).coerceIn(min, max)) }, enabled = value > min) {
                Text("−", fontWeight = FontWeight.Bold)
            }
            Text("$value", color = deep, fontWeight = FontWeight.Bold)
            IconButton(onClick = { onChange((value + 1).coerceIn(min, max)) }, enabled = value < max) {
                Text("+", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** value and onChange are ISO dates (yyyy-MM-dd); the calendar button opens a date picker. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatePickerField(value: String, label: String, modifier: Modifier = Modifier, onChange: (String) -> Unit) {
    // Whether the date dialog is showing; it is kept locally, so the caller only sees the chosen
    // date.
    var open by remember { mutableStateOf(false) }
    // The field is read-only with a no-op change handler, so the only way to change it is the
    // picker; it shows the value string exactly as passed.
    OutlinedTextField(
        value, {}, modifier, readOnly = true, singleLine = true,
        label = { Text(label) },
        trailingIcon = { IconButton(onClick = { open = true }) { Icon(Icons.Outlined.DateRange, "Выбрать дату") } },
    )
    // The picker state is created only while the dialog is open, so each opening starts from the
    // current value.
    if (open) {
        // The value is parsed as an ISO date and turned into midnight UTC millis for the initial
        // selection. A blank or unparsable value gives null, and the picker opens with nothing
        // selected.
        val state = rememberDatePickerState(parseDate(value)?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli())
        // Confirming converts the selected millis back through UTC to yyyy-MM-dd. Using UTC both
        // ways keeps the day from shifting with the device zone. "Готово" with no selection only
        // closes; "Отмена" and dismissing never call onChange.
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { onChange(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()) }
                    open = false
                }) { Text("Готово") }
            },
            dismissButton = { TextButton(onClick = { open = false }) { Text("Отмена") } },
        ) { DatePicker(state) }
    }
}

/**
 * The same field as DatePickerField, with the label as the first parameter.
 */
@Composable
fun DateChoiceField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) =
    DatePickerField(value, label, modifier, onChange)

// ── PIN ─────────────────────────────────────────────────────────────────

@Composable
fun PinDots(pin: String, max: Int, error: Boolean) {
    // Draws max circles; the first pin.length are filled. With pin "12" and max 4, two dots are
    // filled and two are hollow. Characters beyond max are not shown.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        repeat(max) { i ->
            val color = if (error) bad else deep
            Box(
                Modifier.size(14.dp).clip(CircleShape)
                    .background(if (i < pin.length) color else Color.Transparent)
                    .border(1.5.dp, if (i < pin.length) color else line2, CircleShape),
            )
        }
    }
}

@Composable
fun NumberPad(onDigit: (String) -> Unit, onBackspace: () -> Unit, onSubmit: () -> Unit) {
    // Four rows of three keys; the bottom row holds the erase word, zero and OK.
    val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("Стереть", "0", "OK"))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { key ->
                    Box(
                        Modifier.size(72.dp, 56.dp).clip(RoundedCornerShape(14.dp)).background(surface2)
                            .clickable {
                                // A key's label decides its action: "Стереть" erases, "OK"
                                // submits, and any other key sends its digit as a string. The pad
                                // sets no length limit, so the caller has to enforce one.
                                when (key) {
                                    "Стереть" -> onBackspace()
                                    "OK" -> onSubmit()
                                    else -> onDigit(key)
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Single-character digit keys use 22sp; the word keys use 13sp so they fit
                        // the 72dp tile.
                        Text(key, color = ink, fontSize = if (key.length == 1) 22.sp else 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

// ── Helpers ─────────────────────────────────────────────────────────────

val RU: Locale = Locale.forLanguageTag("ru-RU")

/** ISO yyyy-MM-dd, or null. */
fun parseDate(s: String): LocalDate? = runCatching { LocalDate.parse(s) }.getOrNull()

/** "понедельник, 12 мая" */
fun fullDay(d: LocalDate): String = d.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", RU))

/**
 * Picks the Russian form of "hour" for a count from its last two digits: 21 → "час", 3 → "часа",
 * 12 → "часов", 111 → "часов".
 */
fun hoursWord(n: Int): String {
    // Kotlin's % keeps the sign, so -1 gives -1 here and falls through to "часов".
    val m100 = n % 100
    val m10 = n % 10
    return when {
        // The teens (11 to 14) are checked first because they take "часов" even though they end in
        // 1 to 4.
        m100 in 11..14 -> "часов"
        m10 == 1 -> "час"
        m10 in 2..4 -> "часа"
        else -> "часов"
    }
}

/** 5.0 → "5", 4.5 → "4,5" */
fun formatPoints(d: Double): String =
    if (d == Math.floor(d)) d.toLong().toString() else d.toString().replace('.', ',')

/** Tile colour for a mark, white text on it. */
fun markTileColor(mark: String): Color = when (mark.trim().firstOrNull()) {
    '5' -> good
    '4' -> deep3
    '3' -> warn
    '2', '1' -> bad
    else -> ink3
}

/** Light background for a mark, dark text on it. */
fun markBackground(mark: String): Color = when (mark.trim().firstOrNull()) {
    '5' -> goodBg
    '4' -> softBlue
    '3' -> warnBg
    '2', '1' -> badBg
    else -> surface2
}
