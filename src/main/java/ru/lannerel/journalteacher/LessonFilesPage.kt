package ru.lannerel.journalteacher

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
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
import androidx.core.content.FileProvider
import java.io.File
import ru.lannerel.journalteacher.data.LessonEntity
import ru.lannerel.journalteacher.data.LessonFilesResponse

/** A file of the app's cache as a content Uri of the app's FileProvider. */
internal fun fileUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)

/** Offers [file] to other apps (ACTION_SEND through the chooser). */
internal fun shareFile(context: Context, file: File, mime: String) {
    val send = Intent(Intent.ACTION_SEND).setType(mime)
        .putExtra(Intent.EXTRA_STREAM, fileUri(context, file))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, file.name))
}

/** Opens a downloaded file in an app that shows its type. */
internal fun openFile(context: Context, file: File) {
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
    context.startActivity(
        Intent(Intent.ACTION_VIEW).setDataAndType(fileUri(context, file), mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
}

/** Uploads the picked document [uri] to the lesson, then [onDone] (the list reloads). */
internal fun uploadLessonFile(vm: MainViewModel, lessonId: Long, uri: Uri, onDone: () -> Unit) =
    vm.launchApi("Файл прикреплён", block = { vm.repo.uploadLessonFile(lessonId, uri) }, onOk = { onDone() })

/** Page "files": the lesson's files; upload a picked document, open or delete a file. */
@Composable
internal fun LessonFilesPage(vm: MainViewModel, lesson: LessonEntity, pairText: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val files = remember { mutableStateOf<LessonFilesResponse?>(null) }
    val busy by vm.apiBusy.collectAsState()
    val reload: () -> Unit = { vm.launchApi(block = { vm.repo.lessonFiles(lesson.id) }, onOk = { files.value = it }) }
    LaunchedEffect(lesson.id) { reload() }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) uploadLessonFile(vm, lesson.id, uri, reload)
    }
    val r = files.value
    SectionPage("ФАЙЛЫ УРОКА", pairText, lessonLabel(lesson), onBack, busy > 0) {
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (r?.editable == true) item {
                Button({ picker.launch("*/*") }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = deep)) {
                    Icon(Icons.Outlined.AttachFile, null)
                    Text("Прикрепить файл")
                }
                Text("До ${r.limit} файлов, каждый не больше ${r.max_mb} МБ", color = ink3, fontSize = 11.sp)
            }
            if (r != null && r.files.isNullOrEmpty()) item {
                EmptyState(Icons.Outlined.FolderOpen, "Файлов нет", "")
            }
            items(r?.files.orEmpty(), key = { it.id }) { f ->
                SectionCard(Modifier.fillMaxWidth().clickable {
                    vm.launchApi(block = { vm.repo.downloadLessonFile(f.id, f.name.orEmpty()) }, onOk = { file ->
                        runCatching { openFile(context, file) }.onFailure { vm.toast("Нет приложения, чтобы открыть файл") }
                    })
                }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(f.name.orEmpty(), color = ink, fontWeight = FontWeight.SemiBold)
                            Text(listOfNotNull(f.size_text, f.author, f.created).joinToString(" · "), color = ink3, fontSize = 11.sp)
                        }
                        if (r?.editable == true) IconButton({
                            vm.launchApi("Файл удалён", block = { vm.repo.deleteLessonFile(f.id) }, onOk = { reload() })
                        }) { Icon(Icons.Outlined.Delete, "Удалить файл", tint = bad) }
                    }
                }
            }
        }
    }
}
