/*
 * Shows the teacher's materials list from the view model, with a form above it for adding one. The
 * typed title and body live in remembered local state. Saving passes the trimmed text to
 * vm.saveMaterial and clears the form, and each card's delete button passes its material id to
 * vm.deleteMaterial. The list and the busy flag are collected from the view model, so added or
 * removed items appear once its flows emit.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Page "materials": the teacher's texts for lessons; add one, delete one. */
@Composable
fun MaterialsPage(vm: MainViewModel, onBack: () -> Unit) {
    val materials by vm.materials.collectAsState()
    val busy by vm.busy.collectAsState()
    // These use remember, not rememberSaveable, so typed text survives recomposition but is lost
    // if the activity is recreated.
    val title = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    SectionPage("МАТЕРИАЛЫ", "Учебные материалы", "", onBack, busy) {
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                AppCard {
                    Text("Новый материал", color = deep, fontWeight = FontWeight.Bold)
                    OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("Название") }, singleLine = true)
                    OutlinedTextField(body.value, { body.value = it }, Modifier.fillMaxWidth(), label = { Text("Текст материала") }, minLines = 3)
                    // Enabled only when nothing is busy and the title has non-space text; a blank
                    // body is allowed. The fields are cleared right after the call, without
                    // waiting for the save to finish.
                    Button(
                        onClick = {
                            vm.saveMaterial(title.value.trim(), body.value.trim(), 0L)
                            title.value = ""
                            body.value = ""
                        },
                        enabled = !busy && title.value.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = deep),
                    ) { Text("Сохранить материал") }
                }
            }
            // The empty-state item is added after the form, so the form stays on top even when
            // there are no materials.
            if (materials.isEmpty()) item { EmptyState(Icons.Outlined.FolderOpen, "Материалов пока нет", "") }
            // Keying by id ties each card to its material when items are inserted or removed;
            // LazyColumn throws if two materials share an id.
            items(materials, key = { it.id }) { m ->
                AppCard {
                    Row(verticalAlignment = Alignment.Top) {
                        Column(Modifier.weight(1f)) {
                            Text(m.title, color = ink, fontWeight = FontWeight.SemiBold)
                            // Blank parts are dropped before joining, so a blank where with author
                            // A and created C gives "A · C"; if all three are blank, the line is
                            // empty.
                            Text(listOf(m.where, m.author, m.created).filter { it.isNotBlank() }.joinToString(" · "), color = ink3, fontSize = 12.sp)
                        }
                        IconButton(onClick = { vm.deleteMaterial(m.id) }) {
                            Icon(Icons.Outlined.Delete, "Удалить материал ${m.title}", tint = bad)
                        }
                    }
                    // The body line appears only when the body has text, and each attached file
                    // adds one line with its name.
                    if (m.body.isNotBlank()) Text(m.body, color = ink2, fontSize = 13.sp)
                    m.files.forEach { Text("Файл: ${it.name}", color = ink2, fontSize = 12.sp) }
                }
            }
        }
    }
}
