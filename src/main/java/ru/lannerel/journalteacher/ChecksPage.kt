/*
 * Lists the works checked by photo and shows one of them in full. Every request goes through
 * vm.launchApi with a block and an onOk callback, and the shared vm.apiBusy counter drives the
 * progress indicator. The list lives in list and the opened work in open. While open is non-null,
 * the detail card replaces the list, and back first closes the detail before leaving the page.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Grading
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lannerel.journalteacher.data.CheckFullDto
import ru.lannerel.journalteacher.data.CheckRowDto

/** Page "checks": the works checked by photo; open one, its photo, delete it. */
@Composable
fun ChecksPage(vm: MainViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val busy by vm.apiBusy.collectAsState()
    val list = remember { mutableStateOf<List<CheckRowDto>?>(null) }
    val open = remember { mutableStateOf<CheckFullDto?>(null) }
    // Fetches the list and stores it, treating a missing checks field as empty. It runs on entry
    // and again after a delete.
    val reload: () -> Unit = { vm.launchApi(block = { vm.repo.checkList() }, onOk = { list.value = it.checks.orEmpty() }) }
    // Keyed on Unit, so the list loads once when the page enters composition.
    LaunchedEffect(Unit) { reload() }
    val c = open.value
    // Title and subtitle follow the opened work. Back clears open first, so back from the detail
    // returns to the list, and only back from the list calls onBack. Busy counts pending calls,
    // and the indicator shows while it is above zero.
    SectionPage("ПРОВЕРЕННЫЕ РАБОТЫ", if (c == null) "Проверки по фото" else c.name.orEmpty(), c?.created.orEmpty(),
        { if (c != null) open.value = null else onBack() }, busy > 0) {
        if (c != null) {
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                AppCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Оценка", Modifier.weight(1f), color = ink2)
                        MarkPill(c.grade.orEmpty(), true)
                    }
                    if (!c.comment.isNullOrBlank()) Text(c.comment, color = ink, fontSize = 13.sp)
                    if (!c.text.isNullOrBlank()) Text(c.text, color = ink2, fontSize = 13.sp)
                    // Each error reads as wrong → right, with the explanation in brackets only
                    // when one is given.
                    c.errors.orEmpty().forEach { e ->
                        Text("${e.was.orEmpty()} → ${e.should.orEmpty()}" + if (!e.why.isNullOrBlank()) " (${e.why})" else "", color = bad, fontSize = 13.sp)
                    }
                    Row {
                        // The photo button appears only when the work has an image. The fetched
                        // file goes to openFile with the page's context.
                        if (c.has_image) OutlinedButton(onClick = {
                            vm.launchApi(block = { vm.repo.checkImage(c.id) }, onOk = { openFile(context, it) })
                        }) { Text("Фото работы") }
                        // After a delete, the detail closes and the list is fetched again, so the
                        // removed work drops out of it.
                        if (c.deletable) TextButton(onClick = {
                            vm.launchApi("Работа удалена", block = { vm.repo.checkDelete(c.id) }, onOk = { open.value = null; reload() })
                        }) { Text("Удалить работу", color = bad) }
                    }
                }
            }
        } else LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The empty state needs a loaded, empty list; a null list, not yet loaded, shows
            // nothing.
            if (list.value?.isEmpty() == true) item {
                EmptyState(Icons.Outlined.Grading, "Проверенных работ нет", "Проверьте работу по фото в разделе «Ещё»")
            }
            items(list.value.orEmpty(), key = { it.id }) { r ->
                SectionCard(Modifier.fillMaxWidth().clickable {
                    // A row holds only summary fields. Tapping it fetches the full check, which
                    // opens when the call succeeds.
                    vm.launchApi(block = { vm.repo.checkView(r.id) }, onOk = { open.value = it })
                }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(r.name.orEmpty(), color = ink, fontWeight = FontWeight.SemiBold)
                            Text(
                                listOfNotNull(r.class_name?.ifBlank { null }, r.created?.ifBlank { null }, "ошибок: ${r.errors}").joinToString(" · "),
                                color = ink3, fontSize = 12.sp,
                            )
                        }
                        MarkPill(r.grade.orEmpty(), false)
                    }
                }
            }
        }
    }
}
