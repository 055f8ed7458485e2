/*
 * Runs the repository's KTP import for this plan's id and revision with the chosen file, then
 * shows the returned preview or puts the error text into the shared message.
 */
package ru.lannerel.journalteacher

import android.net.Uri
import androidx.compose.runtime.MutableState
import ru.lannerel.journalteacher.data.KtpImportResponse
import ru.lannerel.journalteacher.data.KtpPlanDto

/** Импортирует файл в план КТП и показывает предпросмотр; при ошибке выводит сообщение. */
internal suspend fun ktpPlanImport(
    model: MainViewModel,
    dto: KtpPlanDto,
    uri: Uri,
    importPreview: MutableState<KtpImportResponse?>,
    busy: MutableState<Boolean>,
) {
    runCatching { model.repo.ktpImport(dto.id, dto.revision, uri) }
        .onSuccess { importPreview.value = it }
        .onFailure {
            model.message.value = it.message ?: "Файл не прочитан"
        }
    // Cleared after either outcome, so the caller's busy indicator always stops once the import
    // has finished.
    busy.value = false
}
