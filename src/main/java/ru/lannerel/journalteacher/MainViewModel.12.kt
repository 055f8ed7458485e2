package ru.lannerel.journalteacher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.JournalRepository
import ru.lannerel.journalteacher.data.ReportResponse

class MainViewModel(app: Application) : AndroidViewModel(app) {
    val repo = JournalRepository(app)

    val message = MutableStateFlow<String?>(null)

    /** Общий счётчик выполняющихся API-действий, запущенных через launchApi. */
    val apiBusy = MutableStateFlow(0)

    private val _report = MutableStateFlow<ReportResponse?>(null)

    /** Загружает табель по паре и периоду. */
    fun loadReport(pair: String, period: Long) = viewModelScope.launch {
        runLoadReport(pair, period)
    }

    /**
     * Задаёт итоговую оценку ученику за период вручную; пустое значение снимает оценку.
     * Строку в табеле меняем сразу, не дожидаясь ответа сервера, а при ошибке возвращаем прежние строки.
     */
    fun setFinalMark(studentId: Long, value: String) = viewModelScope.launch {
        val r = _report.value ?: return@launch
        val periodId = r.period?.id ?: return@launch
        // Captured before the optimistic edit. On failure the whole rows list goes back to this
        // snapshot.
        val before = r.rows
        _report.value = r.copy(rows = r.rows.map { if (it.student_id == studentId) it.copy(final = value) else it })
        runCatching { repo.saveFinalMark(studentId, r.subject_id, periodId, value) }
            .onSuccess {
                message.value = if (value.isBlank()) "Итоговая оценка снята" else "Итоговая оценка сохранена"
            }
            .onFailure {
                // Only rows are restored. The other report fields stay as they are now, and a
                // report cleared meanwhile stays null.
                _report.value = _report.value?.copy(rows = before)
                message.value = it.message ?: "Не удалось сохранить итоговую оценку"
            }
    }

    /**
     * Проставляет итоговые «по среднему» всем ученикам, у которых итоговой ещё нет, а предложенная есть.
     * Сохраняет по одному ученику и останавливается на первой ошибке.
     */
    fun setFinalsBySuggested() = viewModelScope.launch {
        val r = _report.value ?: return@launch
        val periodId = r.period?.id ?: return@launch
        // The snapshot is taken once at launch, so rows changed later are not picked up by this
        // run.
        val pending = r.rows.filter { it.final.isBlank() && it.suggested.isNotBlank() }
        if (pending.isEmpty()) {
            message.value = "Всем уже выставлены итоговые оценки"
            return@launch
        }
        // Пока идёт сохранение, табель помечен как занятый.
        reportBusy.value = true
        var saved = 0
        var firstError: String? = null
        for (row in pending) {
            val ok = runCatching { repo.saveFinalMark(row.student_id, r.subject_id, periodId, row.suggested) }
                .onFailure { firstError = it.message ?: "Не удалось сохранить итоговую оценку" }
                .isSuccess
            // Rows saved before the failing one stay saved, and their local updates are kept.
            if (!ok) break
            saved++
            // Сразу обновляем строку этого ученика в табеле.
            _report.value = _report.value?.let { cur ->
                cur.copy(rows = cur.rows.map {
                    if (it.student_id == row.student_id) it.copy(`final` = row.suggested) else it
                })
            }
        }
        reportBusy.value = false
        // For example, if there are 5 pending rows and the third save fails, the message is
        // "Сохранено 2 из 5." followed by the error text.
        message.value = if (firstError == null) {
            "Итоговые оценки по среднему: $saved"
        } else {
            "Сохранено $saved из ${pending.size}. $firstError"
        }
    }

    /** Сбрасывает загруженный табель. */
    fun clearReport() { _report.value = null }

    /**
     * Запускает действие с обменом с сервером, сообщает результат в общее поле message
     * и на время выполнения увеличивает счётчик apiBusy.
     */
    fun <T> launchApi(
        done: String? = null,
        onError: (String) -> Unit = {},
        block: suspend () -> T,
        onOk: (T) -> Unit = {},
    ): Job = viewModelScope.launch {
        apiBusy.value += 1
        try {
            // runCatching also catches coroutine cancellation, which is why the failure branch
            // rethrows CancellationException instead of reporting it.
            runCatching { block() }
                .onSuccess {
                    onOk(it)
                    if (done != null) message.value = done
                }
                .onFailure {
                    // Отмену корутины не показываем как ошибку, а пробрасываем дальше.
                    if (it is CancellationException) throw it
                    val text = it.message ?: "Не удалось выполнить действие"
                    message.value = text
                    onError(text)
                }
        } finally {
            // Runs even when the block fails or is cancelled, so each launch undoes its own
            // increment and the shared counter returns to zero once all calls finish.
            apiBusy.value -= 1
        }
    }

    companion object
}
