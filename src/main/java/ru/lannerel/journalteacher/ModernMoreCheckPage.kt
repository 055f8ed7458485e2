/*
 * Wires the photo-check screen to shared state. Each composition reads the current pairs, selected
 * pair, options, chosen photo, busy flag, status and job id, and passes them to PhotoCheckSheet.
 * Four callbacks go with them: start the camera, open the image picker, drop the photo, or leave
 * by clearing the photo and result and setting page to "menu".
 */
package ru.lannerel.journalteacher

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.core.content.FileProvider
import java.io.File
import ru.lannerel.journalteacher.data.CheckOptionsResponse
import ru.lannerel.journalteacher.data.CheckStatusResponse
import ru.lannerel.journalteacher.data.PairEntity

internal class ModernMoreCheckPage(
    private val vm: MainViewModel,
    private val context: Context,
    private val takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pickPhoto: ManagedActivityResultLauncher<String, Uri?>,
    private val page: MutableState<String>,
    private val pairs: State<List<PairEntity>>,
    private val selectedPair: State<String>,
    private val checkOptions: State<CheckOptionsResponse?>,
    private val photoUri: MutableState<Uri?>,
    private val checkBusy: State<Boolean>,
    private val checkStatus: State<CheckStatusResponse?>,
    private val checkJobId: State<Long>,
    private val cameraUri: MutableState<Uri?>,
) {
    @Composable
    operator fun invoke() {
        // Each callback is wrapped in remember so the sheet gets the same lambda across
        // recompositions. A callback is rebuilt only when one of its listed keys, such as the
        // context or a launcher, changes.
        PhotoCheckSheet(
            vm,
            pairs.value,
            selectedPair.value,
            checkOptions.value,
            photoUri.value,
            checkBusy.value,
            checkStatus.value,
            checkJobId.value,
            remember(context, takePhoto) {
                {
                    // Camera output goes to a fresh file in the cache dir, exposed through the FileProvider
                    val dir = File(context.cacheDir, "camera").apply { mkdirs() }
                    val file = File(dir, "work-" + System.currentTimeMillis() + ".jpg")
                    // The authority is the package name plus ".fileprovider". It has to match a
                    // FileProvider declared for the app, or getUriForFile throws.
                    val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
                    // The camera launcher returns only a success Boolean, so the target URI is
                    // kept in cameraUri before launch to record where the image is written.
                    cameraUri.value = uri
                    takePhoto.launch(uri)
                }
            },
            remember(pickPhoto) {
                {
                    pickPhoto.launch("image/*")
                }
            },
            remember {
                {
                    photoUri.value = null
                }
            },
            remember(vm, page) {
                {
                    photoUri.value = null
                    vm.clearCheckResult()
                    page.value = "menu"
                }
            },
            withBackHandler = false,
        )
    }
}
