/*
 * Builds the teacher's main frame: a coloured top bar with the current tab's title and sync
 * actions, a bottom bar over the four AppTab values, and the chosen tab's screen between them.
 * Sheets live in a SheetHostState created here and handed to the Today screen. SheetHost draws
 * them after the Scaffold inside the same Box, so they cover both bars. open appends an entry
 * whose dismiss removes it again, and SheetHost draws the entries in list order, so a later sheet
 * lies over earlier ones.
 */
package ru.lannerel.journalteacher

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Teachers' shell: Today, Journal, Results and More, with the refresh/sync action and the sheets. */
@Composable
fun TeacherShell(vm: MainViewModel) {
    // Saveable, so the chosen tab survives configuration changes.
    val tab = rememberSaveable { mutableStateOf(AppTab.TODAY) }
    val sheets = remember { SheetHostState() }
    // Built once. Each item's key is the enum name, so a click maps back through valueOf; the
    // exhaustive when means a new tab must get an icon.
    val items = remember {
        AppTab.entries.map {
            NavItem(it.name, it.title, when (it) {
                AppTab.TODAY -> Icons.Outlined.WbSunny
                AppTab.JOURNAL -> Icons.AutoMirrored.Outlined.MenuBook
                AppTab.RESULTS -> Icons.Outlined.Assessment
                AppTab.MORE -> Icons.Outlined.MoreHoriz
            })
        }
    }
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                Row(Modifier.fillMaxWidth().background(deep).padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(tab.value.title, Modifier.weight(1f), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    SyncActions(vm)
                }
            },
            bottomBar = {
                NavigationBar {
                    for (item in items) {
                        // An item counts as selected when its key equals the current tab's name.
                        NavigationBarItem(
                            selected = tab.value.name == item.key,
                            onClick = { tab.value = AppTab.valueOf(item.key) },
                            icon = { Icon(item.icon, contentDescription = null) },
                            label = { NavLabel(item.label) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.padding(padding).fillMaxSize()) {
                when (tab.value) {
                    // Opening a lesson hands it to the view model first and then switches to
                    // Journal; the KTP link switches to More.
                    AppTab.TODAY -> TodayScreen(
                        vm, sheets,
                        onOpenLesson = { vm.openScheduleLesson(it); tab.value = AppTab.JOURNAL },
                        onOpenKtp = { tab.value = AppTab.MORE },
                    )
                    AppTab.JOURNAL -> JournalScreen(vm)
                    AppTab.RESULTS -> ResultsScreen(vm)
                    AppTab.MORE -> ModernMoreScreen(vm)
                }
            }
        }
        // Placed after the Scaffold so open sheets are drawn above the whole screen.
        SheetHost(sheets)
    }
}

/** The top bar's "no connection" and "not sent" lines and the sync button (the teacher's and the admin's shells). */
@Composable
internal fun SyncActions(vm: MainViewModel) {
    val scope = rememberCoroutineScope()
    val online by vm.online.collectAsState()
    val pending by vm.pendingCount.collectAsState()
    val scheduleBusy = vm.scheduleBusy.collectAsState()
    // The offline notice and the unsent count are separate; each shows only when it applies, and
    // the count shows only when above zero.
    if (!online) Text("Нет связи", Modifier.padding(end = 8.dp), color = Color.White, fontSize = 12.sp)
    if (pending > 0) Text("Не отправлено: $pending", Modifier.padding(end = 8.dp), color = Color.White, fontSize = 12.sp)
    // Sends what is queued (or reloads the journal), then reloads the schedule and the day.
    IconButton(onClick = { scope.launch { vm.refresh().join(); vm.refreshSchedule() } }, enabled = !scheduleBusy.value) {
        SyncButtonContent(scheduleBusy)
    }
}

/** Puts a sheet on top of the stack; closing it takes it off and then runs [onDismiss]. */
internal fun SheetHostState.open(
    title: String?,
    onDismiss: () -> Unit = {},
    content: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit,
): SheetEntry {
    // The entry is returned, so callers can keep a reference to the sheet they opened.
    val entry = create()
    entry.params = SheetParams(title, 640.dp, Modifier, { entries.remove(entry); onDismiss() }, {}, content)
    // Appended last, so this sheet is drawn above any already open.
    entries += entry
    return entry
}

/** The open sheets, the last one on top, each over a dimmed screen. */
@Composable
internal fun SheetHost(state: SheetHostState) {
    // Drawn in list order; each later entry covers the earlier ones.
    for (entry in state.entries) {
        // Entries without params are skipped.
        val p = entry.params ?: continue
        // Keying by id keeps each sheet's remembered state, such as its scroll position, with its
        // own entry when an earlier sheet is removed.
        key(entry.id) {
            // The most recently composed BackHandler takes back presses first, so back closes the
            // topmost sheet before the ones below it.
            BackHandler(onBack = p.onDismiss)
            // A 32% black scrim covers the screen, and the sheet is anchored to the bottom centre.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.32f)), contentAlignment = Alignment.BottomCenter) {
                // Width is capped at the entry's maxWidth; below that cap the sheet fills the
                // width.
                Surface(
                    p.modifier.widthIn(max = p.maxWidth).fillMaxWidth().onSizeChanged { p.onHeightChanged(it.height) },
                    shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
                ) {
                    // Long content scrolls inside the sheet instead of growing past the screen.
                    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(p.title.orEmpty(), Modifier.weight(1f), color = deep, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            IconButton(onClick = p.onDismiss) { Icon(Icons.Outlined.Close, contentDescription = "Закрыть", tint = ink3) }
                        }
                        // The content receives the same dismiss as the close button, so a form can
                        // close its own sheet after acting.
                        p.content(this, p.onDismiss)
                    }
                }
            }
        }
    }
}
