package ru.lannerel.journalteacher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.AccountsResponse
import ru.lannerel.journalteacher.data.AiJobDto
import ru.lannerel.journalteacher.data.JournalRepository

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val repo: JournalRepository

    val message = MutableStateFlow("")
    val handout = MutableStateFlow(AccountsResponse())
    val builderDraft = MutableStateFlow<TaskDraft?>(null)
    val builderDirty = MutableStateFlow(false)
    val builderBusy = MutableStateFlow(false)
    val aiAvailable = MutableStateFlow(false)
    val aiJob = MutableStateFlow<AiJobDto?>(null)
    val aiBusy = MutableStateFlow(false)
    val aiTaskDraft = MutableStateFlow<TaskDraft?>(null)
    private var aiStartJob: Job? = null
    private var aiPollJob: Job? = null

    fun toast(text: String) {
        message.value = text
    }

    private fun openDraft(draft: TaskDraft?, dirty: Boolean) {
        builderDraft.value = draft
        builderDirty.value = dirty
    }

    fun updateDraft(d: TaskDraft) {
        builderDraft.value = d
        builderDirty.value = true
    }

    fun closeDraft() = openDraft(null, false)

    // Тихо узнаём, подключён ли помощник-ИИ. Ошибку не показываем —
    // просто пункты ИИ останутся недоступны.
    fun checkAi() = viewModelScope.launch {
        // On failure aiAvailable keeps its value, false until a check succeeds.
        runCatching { repo.aiAvailable() }.onSuccess { aiAvailable.value = it }
    }

    // Опрашивает задачу ИИ, пока она в работе; после 4 ошибок подряд или 150 попыток сдаётся.
    private fun pollAi(jobId: Long, onDone: (AiJobDto) -> Unit) {
        // Only one poll loop may write aiJob and aiBusy, so any earlier loop is stopped first.
        aiPollJob?.cancel()
        aiPollJob = viewModelScope.launch {
            aiBusy.value = true
            var fails = 0
            // At most 150 rounds, failed ones included: about 150 × 2.5 s ≈ 6 minutes while the
            // job stays "работаем", plus request time.
            repeat(150) {
                val job = runCatching { repo.aiJob(jobId) }.getOrElse { e ->
                    fails++
                    if (fails >= 4) {
                        message.value = e.message ?: "Не удалось получить ответ нейросети"
                        aiBusy.value = false
                        return@launch
                    }
                    delay(3000)
                    return@repeat
                }
                // Only consecutive failures count: one good reply resets the counter, so 4
                // failures in a row abort.
                fails = 0
                aiJob.value = job
                when (job.status) {
                    "работаем" -> delay(2500)
                    else -> {
                        aiBusy.value = false
                        // Every status other than "работаем" and "ошибка" is treated as finished
                        // and passed to onDone.
                        if (job.status == "ошибка") {
                            message.value = "Нейросеть не ответила: ${job.error ?: ""}"
                        } else {
                            onDone(job)
                        }
                        return@launch
                    }
                }
            }
            aiBusy.value = false
            message.value = "Нейросеть не ответила вовремя — попробуйте ещё раз"
        }
    }

    fun cancelAi() {
        aiStartJob?.cancel()
        aiPollJob?.cancel()
        aiBusy.value = false
        aiJob.value = null
        aiTaskDraft.value = null
    }

    // ИИ составляет задание по теме, уровню и набору типов.
    fun startAiTask(
        pair: String,
        topic: String,
        grade: String,
        level: String,
        kinds: List<String>,
        count: Int
    ) {
        cancelAi()
        // Set before the request returns, so the busy state covers the start call too.
        aiBusy.value = true
        aiStartJob = viewModelScope.launch {
            val jobId = try {
                repo.startAiTask(pair, topic, grade, level, kinds, count)
            } catch (e: Throwable) {
                // Rethrowing cancellation lets cancelAi stop the start request without it being
                // shown as an error message.
                if (e is CancellationException) throw e
                aiBusy.value = false
                message.value = e.message ?: "Не удалось отправить запрос"
                return@launch
            }
            // pollAi runs in its own coroutine, so this start coroutine ends here and later
            // cancelling relies on aiPollJob.
            pollAi(jobId) { job ->
                val questions = job.questions.orEmpty()
                // A finished job with no questions leaves no draft and shows no message.
                if (questions.isNotEmpty()) aiTaskDraft.value = aiJobToDraft(job, pair, grade)
            }
        }
    }

    private fun aiJobToDraft(job: AiJobDto, pair: String, grade: String): TaskDraft {
        val label = job.variant_label.orEmpty()
        // With a variant label the topic is preferred, e.g. blank topic and label "2" give
        // "Вариант 2".
        val title = when {
            label.isNotBlank() -> job.topic.orEmpty().ifBlank { "Вариант $label" }
            else -> job.title.orEmpty().ifBlank { "Задание" }
        }
        return TaskDraft.fromItems(
            pair = pair,
            title = title,
            topic = job.topic.orEmpty(),
            grade = job.grade.orEmpty().ifBlank { grade },
            items = job.questions.orEmpty(),
            note = buildString {
                append(if (label.isNotBlank()) "Вариант $label составлен нейросетью" else "Составлено нейросетью")
                job.who?.let { append(" ($it)") }
                append(" — проверьте перед сохранением")
            },
            variantGroup = job.variant_group.orEmpty(),
            variantLabel = label
        )
    }

    companion object
}
