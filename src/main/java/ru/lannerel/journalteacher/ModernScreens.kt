/*
 * Hosts the More tab as one screen whose visible page is chosen from a saveable page string. Each
 * view-model flow is collected once here and handed on as a State object to the page and card
 * classes, which read .value when they compose or when tapped. Menu cards and sub-pages navigate
 * by writing page; most sub-pages return through toMenu, while students returns to myclass. The
 * photo launchers are registered here, during composition, and share photoUri and cameraUri with
 * the check page.
 */
package ru.lannerel.journalteacher

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The More tab: a menu of cards; each card switches [page] to its page (my class, grade history,
 * settings, help, the photo check, checked works, KTP, tasks, the builder, materials, changes,
 * the timetable), or opens the new-task chooser. Back returns to the menu.
 */
@Composable
fun ModernMoreScreen(vm: MainViewModel, canSystemTools: Boolean = true) {
    // rememberSaveable keeps the current page and the chooser flag across configuration changes,
    // so a rotation does not drop the user back to the menu.
    val page = rememberSaveable { mutableStateOf("menu") }
    val newTaskChooser = rememberSaveable { mutableStateOf(false) }
    val pairs = vm.pairs.collectAsState()
    val selectedPair = vm.selectedPair.collectAsState()
    val role = vm.userRole.collectAsState()
    val myClass = vm.myClass.collectAsState()
    val history = vm.history.collectAsState()
    val profile = vm.profile.collectAsState()
    val online = vm.online.collectAsState()
    val pending = vm.pendingCount.collectAsState()
    val draft = vm.builderDraft.collectAsState()
    val context = LocalContext.current
    val checkOptions = vm.checkOptions.collectAsState()
    val checkBusy = vm.checkBusy.collectAsState()
    val checkStatus = vm.checkStatus.collectAsState()
    val checkJobId = vm.checkJobId.collectAsState()
    // Both uris are saveable because the activity may be recreated while the camera app runs;
    // cameraUri must still hold the target file when the TakePicture result arrives.
    val photoUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    val cameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    // TakePicture reports only success, so the image location comes from cameraUri, which the
    // check page sets before launching. On false, photoUri keeps its previous photo.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { if (it) photoUri.value = cameraUri.value }
    // A cancelled pick returns null and leaves the current photo unchanged.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) photoUri.value = it }
    val toMenu = { page.value = "menu" }
    // The handler is enabled only away from the menu, so on the menu the back press is left to
    // other handlers. From students, back goes up one level to myclass; from any other page, it
    // goes to the menu.
    BackHandler(page.value != "menu") { page.value = if (page.value == "students") "myclass" else "menu" }
    // While the flag is set, the chooser replaces the whole tab, and the return skips the page
    // switch below. In this function only onDismiss clears the flag; onOpenBuilder only sets page.
    if (newTaskChooser.value) {
        NewTaskChooser(vm, onDismiss = { newTaskChooser.value = false }, onOpenBuilder = { page.value = "builder" })
        return
    }
    when (page.value) {
        "myclass" -> SectionPage(
            "МОЙ КЛАСС", if (role.value == "admin") "Классы и успеваемость" else "Классное руководство",
            myClass.value?.selected_class?.name.orEmpty(), toMenu, false,
        ) {
            Column {
                val c = myClass.value?.selected_class
                // The students button needs a selected class, and then either the user is its
                // homeroom teacher or the role is admin.
                if (c != null && (c.homeroom || role.value == "admin")) {
                    OutlinedButton(onClick = { page.value = "students" }, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                        Text("Ученики и доступы в дневник")
                    }
                }
                ModernMoreMyClassSheet(vm, myClass)()
            }
        }
        "students" -> StudentsPage(vm, myClass.value?.selected_class?.id ?: 0L) { page.value = "myclass" }
        "history" -> SectionPage("ИСТОРИЯ ОЦЕНОК", "Кто и когда менял отметки", "", toMenu, false) {
            ModernMoreHistorySheet(vm, history, pairs, selectedPair)()
        }
        "settings" -> ModernMoreSettingsPage(vm, page, profile, online, pending)()
        "help" -> HelpPage(toMenu)
        "check" -> ModernMoreCheckPage(vm, context, takePhoto, pickPhoto, page, pairs, selectedPair, checkOptions, photoUri, checkBusy, checkStatus, checkJobId, cameraUri)()
        "checks" -> ChecksPage(vm, toMenu)
        "ktp" -> KtpPage(vm, toMenu)
        "tasks" -> TasksPage(vm, page, toMenu)
        "builder" -> TaskBuilderPage(vm, toMenu)
        "materials" -> MaterialsPage(vm, toMenu)
        "changes" -> ChangesPage(vm, toMenu)
        "timetable" -> TimetablePage(vm, toMenu)
        else -> LazyColumn(
            Modifier.fillMaxSize().background(surface2),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The draft card is added only while a draft exists, which ModernMoreDraftItem relies
            // on because it reads the draft with !!.
            if (draft.value != null) item { ModernMoreDraftItem(page, vm, draft)(this) }
            item { with(ModernMoreNewTaskItem(newTaskChooser)) { ModernMoreNewTaskItem() } }
            item { with(ModernMoreTasksItem(vm, selectedPair, page)) { ModernMoreTasksItem() } }
            item { with(ModernMoreMaterialsItem(vm, page)) { ModernMoreMaterialsItem() } }
            item { with(ModernMoreCheckItem(vm, selectedPair, page)) { ModernMoreCheckItem() } }
            item { with(ModernMoreKtpItem(page, role)) { ModernMoreKtpItem() } }
            item { ChangesMenuItem(page) }
            item { TimetableMenuItem(page) }
            // These card classes implement Function3 of LazyItemScope, Composer and Int. The cast
            // lets item take them directly as its composable content.
            item(content = ModernMoreChecksItem(page) as @Composable LazyItemScope.() -> Unit)
            item(content = ModernMoreMyClassItem(vm, page, role) as @Composable LazyItemScope.() -> Unit)
            item(content = ModernMoreHistoryItem(vm, selectedPair, page) as @Composable LazyItemScope.() -> Unit)
            // canSystemTools is a plain value, so the settings detail text follows it only when
            // this screen recomposes with a new value.
            item(content = ModernMoreSettingsItem(canSystemTools, vm, page, role) as @Composable LazyItemScope.() -> Unit)
            item(content = ModernMoreHelpItem(page) as @Composable LazyItemScope.() -> Unit)
        }
    }
}

/** The unsaved task draft: open it in the builder or discard it. */
@Composable
fun UnsavedDraftCard(draft: TaskDraft, onOpen: () -> Unit, onDiscard: () -> Unit) {
    SectionCard(Modifier.fillMaxWidth()) {
        Text("Несохранённое задание", color = deep, fontWeight = FontWeight.Bold)
        // A blank title shows a placeholder instead. The count is the number of questions in the
        // draft.
        Text(draft.title.ifBlank { "Без названия" }, color = ink, fontWeight = FontWeight.SemiBold)
        Text("Вопросов: ${draft.questions.size}", color = ink3, fontSize = 12.sp)
        Row {
            // Both buttons only call the given callbacks; ModernMoreDraftItem maps them to the
            // builder page and to vm.closeDraft.
            Button(onClick = onOpen, colors = ButtonDefaults.buttonColors(containerColor = deep)) { Text("Продолжить") }
            TextButton(onClick = onDiscard) { Text("Удалить черновик", color = bad) }
        }
    }
}

/** Page "help": how marks, absences, offline mode and sync work. */
@Composable
fun HelpPage(onBack: () -> Unit) {
    SectionPage("ПОМОЩЬ", "Как работает журнал", "", onBack, false) {
        // The column scrolls, so long help texts are not cut off on small screens.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each pair is a heading and its text, shown as one card in list order.
            listOf(
                "Оценки" to "Отметки ставятся во вкладке «Журнал»: выберите класс, предмет и урок, затем нажмите на клетку ученика. В одной клетке может быть до трёх отметок через «/». Кто и когда менял отметки, видно в «Истории оценок».",
                "Пропуски" to "Пропуск ставится в ту же клетку буквой «н». Число пропусков каждого ученика за период видно в разделе «Классное руководство».",
                "Офлайн-режим" to "Без сети журнал открывается из офлайн-базы на телефоне; обновить её можно в «Настройках и защите». Отметки и изменения уроков, сделанные без сети, сохраняются на телефоне.",
                "Синхронизация" to "Когда сеть есть, приложение само отправляет накопленные изменения на сервер; кнопка обновления отправляет их сразу. Пока изменения не отправлены, выйти из аккаунта или сменить его нельзя.",
            ).forEach { (title, text) ->
                AppCard {
                    Text(title, color = deep, fontWeight = FontWeight.Bold)
                    Text(text, color = ink2, fontSize = 13.sp, lineHeight = 18.sp)
                }
            }
        }
    }
}
