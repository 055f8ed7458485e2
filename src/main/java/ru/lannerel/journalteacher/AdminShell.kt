/*
 * Admin side of the app: AdminShell keeps the selected tab in saveable state and switches the body
 * between the dashboard, the journal and results screens, the tools menu and management. It reads
 * permission keys from the dashboard flow to decide whether system tools and news publishing are
 * enabled. AdminManage keeps the chosen section key and dispatches to the matching page listed in
 * manageSections, with back returning to the menu. Shared helpers used by those pages live here
 * too: the in-window AdminDialog, adminCall for launching requests with failures sent to
 * vm.message, role colours and names, and the dashboard's counter tile.
 */
package ru.lannerel.journalteacher

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material.icons.outlined.ManageAccounts
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.dialog
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.AdminClassDto
import ru.lannerel.journalteacher.data.AdminUserDto

/**
 * getValue throws for a tab without an entry, so every AdminTab must have a title here.
 */
private val adminTabTitles = mapOf(
    AdminTab.OVERVIEW to "Обзор", AdminTab.JOURNALS to "Журналы", AdminTab.RESULTS to "Результаты",
    AdminTab.TOOLS to "Инструменты", AdminTab.MANAGE to "Управление",
)

/**
 * Each key is matched in AdminManage's when and saved as its state. The list order is the menu
 * order.
 */
internal val manageSections = listOf(
    ManageSection("users", "Пользователи", "Учётные записи · включить, отключить · пароль", Icons.Outlined.ManageAccounts),
    ManageSection("classes", "Классы", "Добавить, переименовать, удалить · руководитель", Icons.Outlined.School),
    ManageSection("teachers", "Учителя", "Новые учителя · пароли · назначения", Icons.Outlined.Person),
    ManageSection("admins", "Администраторы", "Права · пароли", Icons.Outlined.AdminPanelSettings),
    ManageSection("subjects", "Предметы", "Справочник предметов", Icons.Outlined.Book),
    ManageSection("periods", "Учебные периоды", "Четверти и полугодия", Icons.Outlined.DateRange),
    ManageSection("audit", "Журнал событий", "Кто, что и когда изменил", Icons.Outlined.History),
    ManageSection("news", "Новости", "Объявления школы", Icons.Outlined.Campaign),
)

/** Admins' shell: the dashboard, the teacher's Journal and Results, the More menu as tools, and management. */
@Composable
fun AdminShell(vm: MainViewModel) {
    // rememberSaveable keeps the chosen tab across configuration changes.
    val tab = rememberSaveable { mutableStateOf(AdminTab.OVERVIEW) }
    val dashboard by vm.adminDashboard.collectAsState()
    // The set stays empty until the dashboard loads, so tools and publishing are off until then.
    val perms = dashboard?.perms.orEmpty()
    // Built once without keys. item.key is the enum name, which the click handler turns back into
    // a tab with valueOf.
    val items = remember {
        AdminTab.entries.map {
            NavItem(it.name, adminTabTitles.getValue(it), when (it) {
                AdminTab.OVERVIEW -> Icons.Outlined.Dashboard
                AdminTab.JOURNALS -> Icons.AutoMirrored.Outlined.MenuBook
                AdminTab.RESULTS -> Icons.Outlined.Assessment
                AdminTab.TOOLS -> Icons.Outlined.MoreHoriz
                AdminTab.MANAGE -> Icons.Outlined.Tune
            })
        }
    }
    Scaffold(
        topBar = {
            Row(Modifier.fillMaxWidth().background(deep).padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(adminTabTitles.getValue(tab.value), Modifier.weight(1f), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                SyncActions(vm)
            }
        },
        bottomBar = {
            NavigationBar {
                for (item in items) {
                    NavigationBarItem(
                        selected = tab.value.name == item.key,
                        onClick = { tab.value = AdminTab.valueOf(item.key) },
                        icon = { Icon(item.icon, contentDescription = null) },
                        label = { NavLabel(item.label, 10.sp) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            when (tab.value) {
                AdminTab.OVERVIEW -> AdminOverview(vm)
                AdminTab.JOURNALS -> JournalScreen(vm)
                AdminTab.RESULTS -> ResultsScreen(vm)
                // System tools are enabled only when the dashboard permissions include "admins".
                AdminTab.TOOLS -> ModernMoreScreen(vm, canSystemTools = "admins" in perms)
                // Publishing is enabled only when the dashboard permissions include "news".
                AdminTab.MANAGE -> AdminManage(vm, "news" in perms)
            }
        }
    }
}

@Composable
private fun AdminOverview(vm: MainViewModel) {
    val dashboard by vm.adminDashboard.collectAsState()
    val busy by vm.adminBusy.collectAsState()
    // Refreshes the dashboard each time the overview tab is entered.
    LaunchedEffect(Unit) { vm.refreshAdminDashboard() }
    val d = dashboard
    LazyColumn(Modifier.fillMaxSize().background(surface2), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Before the first dashboard arrives, a single line says loading or no data, depending on
        // adminBusy.
        if (d == null) {
            item { Text(if (busy) "Загрузка…" else "Нет данных", color = ink3) }
            return@LazyColumn
        }
        d.period?.let { p -> item { Text("Текущий период: ${p.name}", color = ink2, fontSize = 12.sp) } }
        item { with(AdminOverviewItemContent(d)) { Content() } }
        if (d.classes.isNotEmpty()) item { AdminHeader("Классы") }
        // The "c" and "a" prefixes keep class and audit keys distinct within one LazyColumn, since
        // both may share numeric ids.
        items(d.classes, key = { "c" + it.id }) { AppCard { AdminClassSummaryCard(it) } }
        if (d.audit.isNotEmpty()) item { AdminHeader("Последние действия") }
        items(d.audit, key = { "a" + it.id }) { AppCard { AdminAuditItem(it) } }
    }
}

@Composable
internal fun AdminHeader(text: String) {
    Text(text, color = ink3, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
}

/** One counter tile of the dashboard. */
@Composable
fun AdminMetric(label: String, value: String, icon: ImageVector, modifier: Modifier) {
    // A white rounded tile showing an icon, then the value above a smaller label.
    Surface(modifier, shape = RoundedCornerShape(12.dp), color = Color.White) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = deep3)
            Spacer(Modifier.width(8.dp))
            Column {
                Text(value, color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(label, color = ink3, fontSize = 11.sp)
            }
        }
    }
}

/** The user's initial in the role colour. */
@Composable
fun AdminUserAvatar(user: AdminUserDto) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Shows the first character of the name in upper case. An empty name shows no letter.
        Text(user.name.take(1).uppercase(), color = roleColor(user.role), fontWeight = FontWeight.Bold)
    }
}

/**
 * Unknown roles fall back to the muted ink colour.
 */
fun roleColor(role: String): Color = when (role) {
    "admin" -> bad
    "teacher" -> deep3
    "student" -> good
    "parent" -> amber
    else -> ink3
}

/**
 * Unknown roles are shown as their raw key.
 */
fun roleName(role: String): String = when (role) {
    "admin" -> "Администратор"
    "teacher" -> "Учитель"
    "student" -> "Ученик"
    "parent" -> "Родитель"
    else -> role
}

fun setEditedClass(state: androidx.compose.runtime.MutableState<AdminClassDto?>, dto: AdminClassDto) {
    state.value = dto
}

/** Runs an admin request; a failure goes to the snackbar. */
internal fun CoroutineScope.adminCall(vm: MainViewModel, block: suspend () -> Unit) = launch {
    // Any exception from the block is caught and turned into a message, with a fallback text when
    // it has none. Callers do not wait on the returned Job.
    runCatching { block() }.onFailure { vm.message.value = it.message ?: "Не удалось выполнить действие" }
}

/**
 * A dialog with a confirm button and a cancel button, drawn over the page in the same window
 * (a dialog window would keep a text field's cursor blinking for ever under the UI tests).
 */
@Composable
internal fun AdminDialog(title: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // While the dialog is composed, the back gesture dismisses it rather than leaving the page.
    BackHandler(onBack = onDismiss)
    // A dimmed full-screen layer, where a tap outside the card dismisses. Keying pointerInput on
    // onDismiss re-installs the detector whenever the callback changes.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .32f)).pointerInput(onDismiss) { detectTapGestures { onDismiss() } }, contentAlignment = Alignment.Center) {
        // The empty tap detector consumes taps inside the card so they never reach the dismissing
        // layer. The dialog semantics let accessibility services and tests find it as a dialog.
        Surface(Modifier.padding(24.dp).fillMaxWidth().pointerInput(Unit) { detectTapGestures { } }.semantics { dialog() }, shape = RoundedCornerShape(20.dp), color = Color.White) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title, color = ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                content()
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("Отмена") }
                    // Confirm does not close the dialog by itself; each caller clears its own
                    // state in onConfirm.
                    TextButton(onClick = onConfirm) { Text(confirm) }
                }
            }
        }
    }
}

@Composable
private fun AdminManage(vm: MainViewModel, canPublish: Boolean) {
    // An empty key means the section menu is shown.
    val section = rememberSaveable { mutableStateOf("") }
    val back = { section.value = "" }
    // Enabled only inside a section, so on the menu itself the back press reaches outer handlers.
    BackHandler(section.value.isNotEmpty(), back)
    // A saved key that matches no section falls back to the menu.
    val current = manageSections.firstOrNull { it.key == section.value }
    if (current == null) {
        LazyColumn(Modifier.fillMaxSize().background(surface2), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(manageSections, key = { it.key }) { s -> NativeMenuCard(s.icon, s.title, s.subtitle) { section.value = s.key } }
        }
        return
    }
    when (current.key) {
        "users" -> AdminUsersPage(vm, current, back)
        "classes" -> AdminClassesPage(vm, current, back)
        "teachers" -> AdminTeachersPage(vm, current, back)
        "admins" -> AdminAdminsPage(vm, current, back)
        "subjects" -> AdminSubjectsPage(vm, current, back)
        "periods" -> AdminPeriodsPage(vm, current, back)
        "audit" -> AdminAuditPage(vm, current, back)
        "news" -> AdminNewsPage(vm, current, canPublish, back)
    }
}
