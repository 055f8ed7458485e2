/*
 * Shows a class summary page and a page for managing a class's learners and their diary logins.
 * MyClassNativeSheet draws a MyClassResponse. It shows a spinner until the response arrives, then
 * class and period selectors that hand the pair of ids to onReload, then one card per learner
 * built from maps keyed by the learner id as a string. StudentsPage reads the view model's class
 * list and keeps every dialog's state in remembered MutableStates. Each add, edit, delete or
 * new-password action goes through one coroutine helper that records a failure and then reloads
 * the list. StudentRow sets those same states from its menu to open the dialogs.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.IssuedPasswordResponse
import ru.lannerel.journalteacher.data.MyClassResponse
import ru.lannerel.journalteacher.data.StudentRowDto

/** Page "myclass": the class and period chosen, learners with their averages and absences. The host handles back. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun MyClassNativeSheet(myClass: MyClassResponse?, onReload: (Long, Long) -> Unit, withBackHandler: Boolean) {
    // A null response draws only the spinner and returns, so neither selector appears until data
    // arrives.
    if (myClass == null) {
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // A missing class or period falls back to 0, and that 0 is what onReload receives for the side
    // that did not change.
    val classId = myClass.selected_class?.id ?: 0L
    val periodId = myClass.period?.id ?: 0L
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            // Options pair each id as a string with its name, so the callback gets the id string
            // back and parses it with toLong. For example, choosing class "7" while period 12 is
            // shown calls onReload(7, 12).
            SimpleSelector("Класс", myClass.selected_class?.name.orEmpty(), myClass.classes.map { it.id.toString() to it.name }) {
                // The current period stays the same while the class changes.
                onReload(it.toLong(), periodId)
            }
        }
        item {
            SimpleSelector("Период", myClass.period?.name.orEmpty(), myClass.periods.map { it.id.toString() to it.name }) {
                // The current class stays the same while the period changes.
                onReload(classId, it.toLong())
            }
        }
        // With no learners only the empty state shows, because the items call below then adds
        // nothing.
        if (myClass.students.isEmpty()) item { EmptyState(Icons.Outlined.Groups, "В классе пока нет учеников", "") }
        // Keys are learner ids, so the ids must be unique within the list.
        items(myClass.students, key = { it.id }) { st ->
            val key = st.id.toString()
            // The overall, absent and table maps are keyed by the id as a string, not the Long. A
            // learner missing from a map gets "" or 0.
            val stats = StudentStats(myClass.overall[key].orEmpty(), myClass.absent[key] ?: 0)
            SectionCard(Modifier.fillMaxWidth()) {
                Text(st.name, color = ink, fontWeight = FontWeight.SemiBold)
                // A blank average is shown as a dash.
                Text("Средний балл: ${stats.avg.ifBlank { "—" }} · пропусков: ${stats.absent}", color = ink2, fontSize = 13.sp)
                // Each subject shows its short name, or its full name if the short one is blank,
                // then table[learner id][subject id] or a dash. For example, subject 3 "Мат" with
                // table["15"]["3"] = "4" gives "Мат 4" for learner 15.
                if (myClass.subjects.isNotEmpty()) Text(
                    myClass.subjects.joinToString(" · ") { "${it.short.ifBlank { it.name }} ${myClass.table[key]?.get(it.id.toString()).orEmpty().ifBlank { "—" }}" },
                    color = ink3, fontSize = 11.sp,
                )
            }
        }
    }
}

/** Learners of a class and their diary logins: add, edit, delete, create logins, new passwords. */
@Composable
fun StudentsPage(vm: MainViewModel, classId: Long, onBack: () -> Unit) {
    // This is remembered without a key, so it keeps its own value after the first composition. It
    // is handed to the sections item, and every roster call and reload reads it rather than the
    // classId parameter.
    val classIdState = remember { mutableLongStateOf(classId) }
    val dataState = vm.classStudents
    val errorState = remember { mutableStateOf<String?>(null) }
    val confirmResetState = remember { mutableStateOf(false) }
    val queryState = remember { mutableStateOf("") }
    val editingState = remember { mutableStateOf<StudentRowDto?>(null) }
    val deletingState = remember { mutableStateOf<StudentRowDto?>(null) }
    // Holds the account's user id and the label placed in the confirmation text.
    val passwordForState = remember { mutableStateOf<Pair<Long, String>?>(null) }
    val adding = remember { mutableStateOf(false) }
    // Set from a new-password call, and opens the dialog that shows the new login and password.
    val issued = remember { mutableStateOf<IssuedPasswordResponse?>(null) }
    // Handout rows show only while their class_name matches the loaded class.
    val handout = vm.handout.collectAsState()
    val scope = rememberCoroutineScope()
    // Loads once per classId value and again whenever the parameter changes.
    LaunchedEffect(classId) { vm.loadStudents(classId) }
    // Runs a roster call, shows its error, then reloads the list.
    val roster = { block: suspend () -> Unit ->
        scope.launch {
            // Failures are caught so the error line shows the exception message, or a fixed text
            // if there is none.
            runCatching { block() }.onFailure { errorState.value = it.message ?: "Не удалось выполнить действие" }
            // The reload runs after success and after failure alike, so the list always ends up
            // reflecting the server after an action.
            vm.loadStudents(classIdState.longValue)
        }
    }
    val d = dataState.value
    SectionPage("УЧЕНИКИ И ДОСТУПЫ", d?.class_name.orEmpty(), "", onBack, vm.loading) {
        // This return leaves only the page content, so the dialogs below still compose while the
        // data is null.
        if (d == null) return@SectionPage
        val all = d.students.orEmpty()
        // The trimmed query is matched case-insensitively against the name and both logins, and
        // null logins are dropped. For example, "ива" matches "Иванов".
        val q = queryState.value.trim()
        val shown = if (q.isEmpty()) all else all.filter { s ->
            listOfNotNull(s.name, s.student_login, s.parent_login).any { it.contains(q, ignoreCase = true) }
        }
        // Counts missing logins, at most two per learner. For example, one learner with neither
        // login plus one without a parent login gives 3.
        val withoutAccess = all.sumOf { (if (it.student_login.isNullOrBlank()) 1 else 0) + (if (it.parent_login.isNullOrBlank()) 1 else 0) }
        // Only rows that still carry a student or parent password are listed.
        val passwords = handout.value?.takeIf { it.class_name == d.class_name }?.rows.orEmpty()
            .filter { it.s_password != null || it.p_password != null }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The helper's result is invoked with the item scope.
            item { StudentsPageSectionsItem(vm, d, classIdState, withoutAccess, errorState, dataState, confirmResetState)(this) }
            errorState.value?.let { item { Text(it, color = ink2, fontSize = 12.sp) } }
            if (passwords.isNotEmpty()) item {
                SectionCard(Modifier.fillMaxWidth()) {
                    Text("Логины и пароли", color = deep, fontWeight = FontWeight.Bold)
                    Text("Пароли показываются один раз: перепишите или раздайте их сейчас.", color = ink3, fontSize = 11.sp)
                    passwords.forEach { r ->
                        Text(r.name.orEmpty(), Modifier.padding(top = 6.dp), color = ink, fontWeight = FontWeight.SemiBold)
                        if (r.s_password != null) Text("Ученик: ${r.s_login} · пароль ${r.s_password}", color = ink2, fontSize = 12.sp)
                        if (r.p_password != null) Text("Родитель: ${r.p_login} · пароль ${r.p_password}", color = ink2, fontSize = 12.sp)
                    }
                }
            }
            // The add button appears only when editing is allowed.
            if (d.can_edit) item {
                Button(onClick = { adding.value = true }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = deep)) {
                    Text("Добавить учеников")
                }
            }
            item { StudentsPageSearchItem(queryState)(this) }
            // Shown both when the class is empty and when the query matches nobody.
            if (shown.isEmpty()) item { StudentsPageEmptyItem(d)(this) }
            items(shown, key = { it.id }) { st -> StudentRow(st, d.can_edit, editingState, deletingState, passwordForState) }
        }
    }
    if (adding.value) {
        // This is remembered inside the if, so the text starts empty each time the dialog opens.
        // The whole multi-line text goes to addStudents, and the returned count is put into the
        // toast.
        val names = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { adding.value = false },
            title = { Text("Добавить учеников") },
            text = {
                OutlinedTextField(names.value, { names.value = it }, Modifier.fillMaxWidth(), label = { Text("ФИО, по одному в строке") })
            },
            confirmButton = {
                TextButton(onClick = {
                    adding.value = false
                    roster { vm.toast("Добавлено учеников: " + vm.repo.addStudents(classIdState.longValue, names.value)) }
                }, enabled = names.value.isNotBlank()) { Text("Добавить") }
            },
            dismissButton = { TextButton(onClick = { adding.value = false }) { Text("Отмена") } },
        )
    }
    // The confirm button closes the dialog before saving the trimmed name and note for the class
    // in classIdState. It stays disabled while the name is blank.
    editingState.value?.let { st ->
        val name = remember(st) { mutableStateOf(st.name.orEmpty()) }
        // Keyed by the learner, so opening another learner refills both fields from that learner's
        // data.
        val note = remember(st) { mutableStateOf(st.note.orEmpty()) }
        AlertDialog(
            onDismissRequest = { editingState.value = null },
            title = { Text("Ученик") },
            text = {
                Column {
                    OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("ФИО") }, singleLine = true)
                    OutlinedTextField(note.value, { note.value = it }, Modifier.fillMaxWidth(), label = { Text("Заметка") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    editingState.value = null
                    roster { vm.repo.saveStudent(st.id, name.value.trim(), note.value.trim(), classIdState.longValue) }
                }, enabled = name.value.isNotBlank()) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { editingState.value = null }) { Text("Отмена") } },
        )
    }
    // Deleting runs through the roster helper, so the list reloads whether the call succeeds or
    // fails.
    deletingState.value?.let { st ->
        AlertDialog(
            onDismissRequest = { deletingState.value = null },
            title = { Text("Удалить ученика?") },
            text = { Text("${st.name.orEmpty()}: удалятся его отметки и входы в дневник.") },
            confirmButton = {
                TextButton(onClick = {
                    deletingState.value = null
                    roster { vm.repo.deleteStudent(st.id) }
                }) { Text("Удалить", color = bad) }
            },
            dismissButton = { TextButton(onClick = { deletingState.value = null }) { Text("Отмена") } },
        )
    }
    // The confirm button stores the new password response in issued. On failure issued stays null
    // and only the error line appears.
    passwordForState.value?.let { (userId, label) ->
        AlertDialog(
            onDismissRequest = { passwordForState.value = null },
            title = { Text("Новый пароль") },
            text = { Text("Выдать новый пароль $label? Старый пароль перестанет работать.") },
            confirmButton = {
                TextButton(onClick = {
                    passwordForState.value = null
                    roster { issued.value = vm.repo.accountPassword(userId) }
                }) { Text("Выдать") }
            },
            dismissButton = { TextButton(onClick = { passwordForState.value = null }) { Text("Отмена") } },
        )
    }
    // Stays open until the user dismisses it.
    issued.value?.let { r ->
        AlertDialog(
            onDismissRequest = { issued.value = null },
            title = { Text(r.name.orEmpty()) },
            text = { Text("Логин: ${r.login.orEmpty()}\nПароль: ${r.password.orEmpty()}") },
            confirmButton = { TextButton(onClick = { issued.value = null }) { Text("Готово") } },
        )
    }
}

/**
 * Draws one learner's card. When editing is allowed, tapping the card uses the edit action, and
 * the menu offers edit, new passwords and delete; each action is built from the learner, the state
 * it sets and, for menu items, the close lambda.
 */
@Composable
private fun StudentRow(
    st: StudentRowDto,
    canEdit: Boolean,
    editingState: MutableState<StudentRowDto?>,
    deletingState: MutableState<StudentRowDto?>,
    passwordForState: MutableState<Pair<Long, String>?>,
) {
    // Each row has its own menu flag, and close is shared by the menu and every action builder.
    val menu = remember { mutableStateOf(false) }
    val close = { menu.value = false }
    SectionCard(Modifier.fillMaxWidth().clickable(enabled = canEdit, onClick = StudentsPageEditAction(st, editingState))) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(st.name.orEmpty(), color = ink, fontWeight = FontWeight.SemiBold)
                if (!st.note.isNullOrBlank()) Text(st.note, color = ink3, fontSize = 11.sp)
                // Only a null login shows "нет входа". A blank one shows as empty text, though
                // withoutAccess counts it as missing.
                Text("Ученик: ${st.student_login ?: "нет входа"} · родитель: ${st.parent_login ?: "нет входа"}", color = ink2, fontSize = 12.sp)
            }
            if (canEdit) Box {
                IconButton(onClick = { menu.value = true }) { Icon(Icons.Filled.MoreVert, "Действия: ${st.name.orEmpty()}", tint = ink3) }
                DropdownMenu(menu.value, close) {
                    DropdownMenuItem(text = { Text("Изменить") }, onClick = StudentsPageEditAfterCloseAction(close, st, editingState))
                    // The password items appear only when the matching user id is above 0.
                    if (st.student_user_id > 0) DropdownMenuItem(text = { Text("Новый пароль ученику") }, onClick = StudentsPagePasswordForStudentAction(close, st, passwordForState))
                    if (st.parent_user_id > 0) DropdownMenuItem(text = { Text("Новый пароль родителю") }, onClick = StudentsPagePasswordForParentAction(close, st, passwordForState))
                    DropdownMenuItem(text = { Text("Удалить", color = bad) }, onClick = StudentsPageDeleteAction(close, st, deletingState))
                }
            }
        }
    }
}
