/*
 * Admin management pages built with Jetpack Compose, each drawn as a LazyColumn through
 * ManagePage. Every page keeps its form state in remembered MutableStates and opens an AdminDialog
 * while one of them (edited, adding, toggleFor, resetFor, assignFor, newsToDelete) is non-null or
 * true. Users, classes and news read StateFlows of MainViewModel and call its methods. Teachers,
 * admins, subjects, periods and audit call vm.repo inside adminCall, keep the response in page
 * state and reload it after adds, saves and assignments. Every confirm handler clears its dialog
 * state before starting the request, so the dialog closes at once, and server-issued credentials
 * are shown through IssuedDialog.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lannerel.journalteacher.data.AdminAuditDto
import ru.lannerel.journalteacher.data.AdminClassDto
import ru.lannerel.journalteacher.data.AdminRowDto
import ru.lannerel.journalteacher.data.AdminUserDto
import ru.lannerel.journalteacher.data.AdminsResponse
import ru.lannerel.journalteacher.data.AuditResponse
import ru.lannerel.journalteacher.data.IssuedPasswordResponse
import ru.lannerel.journalteacher.data.NewsDto
import ru.lannerel.journalteacher.data.PeriodRowDto
import ru.lannerel.journalteacher.data.PeriodsAdminResponse
import ru.lannerel.journalteacher.data.SubjectRowDto
import ru.lannerel.journalteacher.data.SubjectsResponse
import ru.lannerel.journalteacher.data.TeacherRowDto
import ru.lannerel.journalteacher.data.TeachersResponse

/** A management page: the back header over a list. */
@Composable
private fun ManagePage(s: ManageSection, onBack: () -> Unit, content: LazyListScope.() -> Unit) {
    // The section's title and subtitle fill the shared page header. The caller's lambda becomes
    // the LazyColumn content, so each page adds rows with item and items directly.
    SectionPage("УПРАВЛЕНИЕ", s.title, s.subtitle, onBack, false) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/**
 * Binds a MutableState both ways: the field shows state.value and writes every edit back. The
 * dialog's confirm handler then reads the final text from the same state.
 */
@Composable
private fun Field(state: MutableState<String>, label: String) {
    OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
}

/** The login and password the server has just issued. */
@Composable
private fun IssuedDialog(issued: MutableState<IssuedPasswordResponse?>) {
    // Nothing is drawn while no credentials are pending. Both dismissing and the button set the
    // state back to null, which hides the dialog on the next recomposition. Null name, login and
    // password show as empty text, and the address line is added only when site is non-null.
    val r = issued.value ?: return
    AlertDialog(
        onDismissRequest = { issued.value = null },
        title = { Text(r.name.orEmpty()) },
        text = { Text("Логин: ${r.login.orEmpty()}\nПароль: ${r.password.orEmpty()}" + (r.site?.let { "\nАдрес: $it" } ?: "")) },
        confirmButton = { TextButton(onClick = { issued.value = null }) { Text("Готово") } },
    )
}

@Composable
internal fun AdminUsersPage(vm: MainViewModel, s: ManageSection, onBack: () -> Unit) {
    val users by vm.adminUsers.collectAsState()
    // Holds the chosen role filter. The key "all" matches every user.
    val role = remember { mutableStateOf("all") }
    val toggleFor = remember { mutableStateOf<AdminUserDto?>(null) }
    val resetFor = remember { mutableStateOf<AdminUserDto?>(null) }
    val password = remember { mutableStateOf("") }
    // Runs on entry and again on every change of role, asking the view model to refresh the user
    // list for that role.
    LaunchedEffect(role.value) { vm.refreshAdminUsers(role.value) }
    ManagePage(s, onBack) {
        item {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each pair is a role key and its chip title. A chip is selected when its key
                // equals role, and tapping it changes role, which re-triggers the effect above.
                listOf("all" to "Все", "admin" to "Администраторы", "teacher" to "Учителя", "student" to "Ученики", "parent" to "Родители")
                    .forEach { (key, title) -> Chip(title, role.value == key, true) { role.value = key } }
            }
        }
        // The flow is also filtered here, so rows of another role are hidden even before the
        // refreshed list arrives. Rows are keyed by user id, so the ids must be unique within the
        // list.
        items(users.filter { role.value == "all" || it.role == role.value }, key = { it.id }) { u ->
            AppCard { AdminUserCardContent(u, vm, toggleFor, resetFor, password) }
        }
    }
    // The confirm sends the negation of the current flag: an active user gets false, an inactive
    // one gets true. The title, button and explanation follow the same flag.
    toggleFor.value?.let { u ->
        AdminDialog(if (u.active) "Отключить ${u.name}?" else "Включить ${u.name}?", if (u.active) "Отключить" else "Включить",
            { toggleFor.value = null; vm.setAdminUserActive(u.id, !u.active) }, { toggleFor.value = null }) {
            Text(if (u.active) "Пользователь не сможет войти, его сеансы завершатся." else "Пользователь снова сможет входить.")
        }
    }
    // The password state is owned by this page and also handed to AdminUserCardContent. The
    // confirm sends its value exactly as it stands.
    resetFor.value?.let { u ->
        AdminDialog("Пароль: ${u.name}", "Сохранить", { resetFor.value = null; vm.resetAdminUserPassword(u.id, password.value) }, { resetFor.value = null }) {
            Field(password, "Новый пароль")
        }
    }
}

@Composable
internal fun AdminClassesPage(vm: MainViewModel, s: ManageSection, onBack: () -> Unit) {
    val data by vm.adminClasses.collectAsState()
    val scope = rememberCoroutineScope()
    val edited = remember { mutableStateOf<AdminClassDto?>(null) }
    // Keyed on the edited class, so choosing another class, or the blank one, resets the field to
    // that class's name.
    val name = remember(edited.value) { mutableStateOf(edited.value?.name.orEmpty()) }
    // Same key as name. A null teacher_user_id becomes 0, which the selector shows as no teacher.
    val teacher = remember(edited.value) { mutableStateOf(edited.value?.teacher_user_id ?: 0L) }
    LaunchedEffect(Unit) { vm.refreshAdminClasses() }
    ManagePage(s, onBack) {
        // Id 0 marks a new class. The dialog below uses that id to choose between add and save.
        item { Button(onClick = { setEditedClass(edited, AdminClassDto(0, "")) }) { Text("Добавить класс") } }
        // Until the first response arrives, only the add button is listed. return@ManagePage
        // leaves just the list builder, while the dialog code after it still runs.
        val r = data ?: return@ManagePage
        items(r.classes, key = { it.id }) { c ->
            SectionCard(Modifier.fillMaxWidth().clickable(onClick = AdminClassEditAction(c, edited))) { AdminClassCardContent(c, r) }
        }
    }
    // Everything below is the edit dialog, drawn only while a class is chosen.
    val c = edited.value ?: return
    val teachers = data?.teachers.orEmpty()
    AdminDialog(if (c.id == 0L) "Новый класс" else "Класс ${c.name}", "Сохранить", {
        edited.value = null
        if (c.id == 0L) vm.addAdminClass(name.value, teacher.value) else vm.saveAdminClass(c.id, name.value, teacher.value)
    }, { edited.value = null }) {
        Field(name, "Название")
        // Options are pairs of the id as text and the name, with "0" first for no teacher, and the
        // picked key is parsed back to Long. The label falls back to "нет" when the current id
        // matches no teacher, for example 0.
        SimpleSelector("Руководитель", teachers.firstOrNull { it.id == teacher.value }?.name ?: "нет",
            listOf("0" to "нет") + teachers.map { "${it.id}" to it.name }) { teacher.value = it.toLong() }
        // Deleting is offered only for existing classes. Inside the single adminCall block, a
        // failing delete skips the success message and both refreshes. The dashboard is refreshed
        // too because the overview lists classes.
        if (c.id != 0L) TextButton(onClick = {
            edited.value = null
            scope.adminCall(vm) { deleteAdminClass(vm, c); vm.message.value = "Класс удалён"; vm.refreshAdminClasses(); vm.refreshAdminDashboard() }
        }) { Text("Удалить класс", color = bad) }
    }
}

@Composable
internal fun AdminTeachersPage(vm: MainViewModel, s: ManageSection, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The response lives in page state rather than in the view model, so it is fetched again each
    // time the page is entered.
    val data = remember { mutableStateOf<TeachersResponse?>(null) }
    // Each call launches a separate request. A failure leaves the previous data in place and shows
    // the error message.
    val load = { scope.adminCall(vm) { data.value = vm.repo.teachers() } }
    val adding = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    val issued = remember { mutableStateOf<IssuedPasswordResponse?>(null) }
    val assignFor = remember { mutableStateOf<TeacherRowDto?>(null) }
    val classId = remember { mutableStateOf(0L) }
    val subjectId = remember { mutableStateOf(0L) }
    LaunchedEffect(Unit) { load() }
    ManagePage(s, onBack) {
        item { Button(onClick = { newName.value = ""; adding.value = true }) { Text("Добавить учителя") } }
        items(data.value?.teachers.orEmpty(), key = { it.id }) { t ->
            AppCard {
                Text(t.name.orEmpty(), color = ink, fontWeight = FontWeight.Bold)
                // Joins the login and the homeroom note with a dot, skipping whichever is null. A
                // teacher without a homeroom class shows only the login.
                Text(listOfNotNull(t.login, t.homeroom_name?.let { "классный руководитель $it" }).joinToString(" · "), color = ink3, fontSize = 11.sp)
                t.assignments.orEmpty().forEach { Text("${it.class_name.orEmpty()} · ${it.subject_name.orEmpty()}", color = ink2, fontSize = 12.sp) }
                Row {
                    // Both selections are reset to 0 before the dialog opens, so each selector
                    // shows a dash until something is picked.
                    TextButton(onClick = { classId.value = 0; subjectId.value = 0; assignFor.value = t }) { Text("Назначить") }
                    TextButton(onClick = { scope.adminCall(vm) { issued.value = vm.repo.teacherPassword(t.id) } }) { Text("Новый пароль") }
                }
            }
        }
    }
    if (adding.value) AdminDialog("Новый учитель", "Добавить", {
        adding.value = false
        // The new teacher's credentials open IssuedDialog, and the list reloads in the same
        // coroutine.
        scope.adminCall(vm) { issued.value = vm.repo.addTeacher(newName.value); load() }
    }, { adding.value = false }) { Field(newName, "ФИО") }
    assignFor.value?.let { t ->
        val classes = data.value?.classes.orEmpty()
        val subjects = data.value?.subjects.orEmpty()
        AdminDialog("Назначение: ${t.name.orEmpty()}", "Назначить", {
            assignFor.value = null
            scope.adminCall(vm) {
                // assignAdd takes lists of class ids and subject ids; here each list holds the one
                // picked id. Its returned value is put into the message text.
                vm.message.value = "Назначено журналов: ${vm.repo.assignAdd(t.id, listOf(classId.value), listOf(subjectId.value))}"
                load()
            }
        }, { assignFor.value = null }) {
            // The shown name is looked up by the selected id. The option keys are ids as text and
            // are parsed back to Long.
            SimpleSelector("Класс", classes.firstOrNull { it.id == classId.value }?.name ?: "—", classes.map { "${it.id}" to it.name.orEmpty() }) { classId.value = it.toLong() }
            SimpleSelector("Предмет", subjects.firstOrNull { it.id == subjectId.value }?.name ?: "—", subjects.map { "${it.id}" to it.name.orEmpty() }) { subjectId.value = it.toLong() }
        }
    }
    // Drawn last, so the credentials appear above the list and any open dialog.
    IssuedDialog(issued)
}

@Composable
internal fun AdminAdminsPage(vm: MainViewModel, s: ManageSection, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<AdminsResponse?>(null) }
    val load = { scope.adminCall(vm) { data.value = vm.repo.admins() } }
    val adding = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    val login = remember { mutableStateOf("") }
    // A new admin starts with all rights. The separate permission set is used only when this flag
    // is off.
    val all = remember { mutableStateOf(true) }
    val perms = remember { mutableStateOf(setOf<String>()) }
    val issued = remember { mutableStateOf<IssuedPasswordResponse?>(null) }
    LaunchedEffect(Unit) { load() }
    ManagePage(s, onBack) {
        // Opening the form clears every field and restores the all-rights default.
        item { Button(onClick = { newName.value = ""; login.value = ""; all.value = true; perms.value = emptySet(); adding.value = true }) { Text("Добавить администратора") } }
        items(data.value?.admins.orEmpty(), key = { it.id }) { a: AdminRowDto ->
            AppCard {
                Text(a.name.orEmpty(), color = ink, fontWeight = FontWeight.Bold)
                Text(listOfNotNull(a.login, a.perms).joinToString(" · "), color = ink3, fontSize = 11.sp)
                // No password button is shown on the row whose id equals the response's me field.
                if (a.id != data.value?.me) TextButton(onClick = { scope.adminCall(vm) { issued.value = vm.repo.adminPassword(a.id) } }) { Text("Новый пароль") }
            }
        }
    }
    if (adding.value) AdminDialog("Новый администратор", "Добавить", {
        adding.value = false
        // The permission set is sent as a list together with the all flag. The issued credentials
        // then open IssuedDialog.
        scope.adminCall(vm) { issued.value = vm.repo.addAdmin(newName.value, login.value, all.value, perms.value.toList()); load() }
    }, { adding.value = false }) {
        Field(newName, "ФИО")
        Field(login, "Логин")
        CheckRow("Все права", all.value) { all.value = it }
        // Per-permission checkboxes appear only when all rights is off. The list comes from the
        // server's perms, with null keys turned into empty strings.
        if (!all.value) data.value?.perms.orEmpty().forEach { p ->
            val key = p.key.orEmpty()
            // Checking a box adds its key to the set and unchecking removes it. Because perms is a
            // set, repeated checks never duplicate a key.
            CheckRow(p.label.orEmpty(), key in perms.value) { perms.value = if (it) perms.value + key else perms.value - key }
        }
    }
    IssuedDialog(issued)
}

@Composable
private fun CheckRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only the checkbox reacts to taps; the text beside it is a plain label.
        Checkbox(checked, onChange)
        Text(text, color = ink)
    }
}

@Composable
internal fun AdminSubjectsPage(vm: MainViewModel, s: ManageSection, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<SubjectsResponse?>(null) }
    val load = { scope.adminCall(vm) { data.value = vm.repo.subjects() } }
    val edited = remember { mutableStateOf<SubjectRowDto?>(null) }
    // Keyed on the edited row, so every open of the dialog starts from that subject's current
    // name.
    val name = remember(edited.value) { mutableStateOf(edited.value?.name.orEmpty()) }
    LaunchedEffect(Unit) { load() }
    ManagePage(s, onBack) {
        // A default-constructed row opens the dialog. Its title says new subject when the row's id
        // is 0.
        item { Button(onClick = { edited.value = SubjectRowDto() }) { Text("Добавить предмет") } }
        items(data.value?.subjects.orEmpty(), key = { it.id }) { sub ->
            SectionCard(Modifier.fillMaxWidth().clickable { edited.value = sub }) {
                Text(sub.name.orEmpty(), color = ink, fontWeight = FontWeight.Bold)
                Text("Назначений: ${sub.assignments} · уроков: ${sub.lessons}", color = ink3, fontSize = 11.sp)
            }
        }
    }
    edited.value?.let { sub ->
        AdminDialog(if (sub.id == 0L) "Новый предмет" else "Предмет", "Сохранить", {
            edited.value = null
            // New and existing subjects go through the same saveSubject call, told apart only by
            // the id passed.
            scope.adminCall(vm) { vm.repo.saveSubject(sub.id, name.value); load() }
        }, { edited.value = null }) { Field(name, "Название") }
    }
}

@Composable
internal fun AdminPeriodsPage(vm: MainViewModel, s: ManageSection, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<PeriodsAdminResponse?>(null) }
    val load = { scope.adminCall(vm) { data.value = vm.repo.periodsAdmin() } }
    val edited = remember { mutableStateOf<PeriodRowDto?>(null) }
    val name = remember(edited.value) { mutableStateOf(edited.value?.name.orEmpty()) }
    // start and finish are keyed like name, so each dialog starts from the chosen period's stored
    // date strings.
    val start = remember(edited.value) { mutableStateOf(edited.value?.start.orEmpty()) }
    val finish = remember(edited.value) { mutableStateOf(edited.value?.finish.orEmpty()) }
    LaunchedEffect(Unit) { load() }
    ManagePage(s, onBack) {
        // The year header is listed only when the server returns a non-blank year.
        data.value?.year?.takeIf { it.isNotBlank() }?.let { item { AdminHeader("Учебный год $it") } }
        item { Button(onClick = { edited.value = PeriodRowDto() }) { Text("Добавить период") } }
        items(data.value?.periods.orEmpty(), key = { it.id }) { p ->
            SectionCard(Modifier.fillMaxWidth().clickable { edited.value = p }) {
                // Periods flagged current get a suffix after their name.
                Text(p.name.orEmpty() + if (p.current) " · текущий" else "", color = ink, fontWeight = FontWeight.Bold)
                Text("${p.start.orEmpty()} — ${p.finish.orEmpty()} · уроков: ${p.lessons}", color = ink3, fontSize = 11.sp)
            }
        }
    }
    edited.value?.let { p ->
        AdminDialog(if (p.id == 0L) "Новый период" else "Период", "Сохранить", {
            edited.value = null
            // Like subjects, one call serves both new and existing periods, selected by p.id.
            scope.adminCall(vm) { vm.repo.savePeriod(p.id, name.value, start.value, finish.value); load() }
        }, { edited.value = null }) {
            Field(name, "Название")
            // Each date picker writes its chosen value back into the state that savePeriod later
            // reads.
            DatePickerField(start.value, "Начало") { start.value = it }
            DatePickerField(finish.value, "Окончание") { finish.value = it }
        }
    }
}

@Composable
internal fun AdminAuditPage(vm: MainViewModel, s: ManageSection, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<AuditResponse?>(null) }
    val q = remember { mutableStateOf("") }
    val action = remember { mutableStateOf("") }
    // Pages are numbered from 1.
    val page = remember { mutableStateOf(1) }
    // Re-runs on any change of query, action filter or page, replacing data with the server's
    // answer.
    LaunchedEffect(q.value, action.value, page.value) { scope.adminCall(vm) { data.value = vm.repo.audit(q.value, action.value, page.value) } }
    val r = data.value
    ManagePage(s, onBack) {
        // Each edit of the query also resets page to 1, so new results start from the first page.
        item { SearchField(q.value, { q.value = it; page.value = 1 }, "Поиск по журналу") }
        item {
            // The empty key stands for every action. The other options use the server's action
            // names as both key and label.
            SimpleSelector("Действие", action.value.ifBlank { "все" }, listOf("" to "все") + r?.actions.orEmpty().map { it to it }) {
                action.value = it; page.value = 1
            }
        }
        items(r?.rows.orEmpty(), key = { it.id }) {
            // Nulls become empty strings, so the dashboard's audit item can draw these rows too.
            AppCard { AdminAuditItem(AdminAuditDto(it.id, it.ts.orEmpty(), it.who.orEmpty(), it.action.orEmpty(), it.detail.orEmpty())) }
        }
        // The pager is listed only with more than one page. It steps from the server's page
        // number: on page 2 of 5, Новее goes to 1 and Старше to 3, and each button is disabled at
        // its end.
        if (r != null && r.pages > 1) item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { page.value = r.page - 1 }, enabled = r.page > 1) { Text("Новее") }
                Text("${r.page} из ${r.pages}", color = ink3)
                TextButton(onClick = { page.value = r.page + 1 }, enabled = r.page < r.pages) { Text("Старше") }
            }
        }
    }
}

@Composable
internal fun AdminNewsPage(vm: MainViewModel, s: ManageSection, canPublish: Boolean, onBack: () -> Unit) {
    val news by vm.news.collectAsState()
    val newsToDelete = remember { mutableStateOf<NewsDto?>(null) }
    val adding = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    val pinned = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { vm.refreshNews() }
    ManagePage(s, onBack) {
        // The add button is listed only for users allowed to publish. The same flag is passed to
        // each news item.
        if (canPublish) item { Button(onClick = { title.value = ""; body.value = ""; pinned.value = false; adding.value = true }) { Text("Новая новость") } }
        // NewsItemContent receives newsToDelete, which drives the confirm dialog below.
        items(news, key = { it.id }) { n -> AppCard { NewsItemContent(n, canPublish, newsToDelete) } }
    }
    if (adding.value) AdminDialog("Новая новость", "Опубликовать", {
        adding.value = false
        vm.addNews(title.value, body.value, pinned.value)
    }, { adding.value = false }) {
        Field(title, "Заголовок")
        // Unlike Field, this text box is multi-line and at least three lines tall.
        OutlinedTextField(body.value, { body.value = it }, Modifier.fillMaxWidth(), label = { Text("Текст") }, minLines = 3)
        CheckRow("Закрепить", pinned.value) { pinned.value = it }
    }
    // The news item is removed only after this confirm, by id.
    newsToDelete.value?.let { n ->
        AdminDialog("Удалить новость «${n.title}»?", "Удалить", { newsToDelete.value = null; vm.deleteNews(n.id) }, { newsToDelete.value = null }) {}
    }
}
