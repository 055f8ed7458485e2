// Stand-in replacement for the school server's AI and photo-check service (ai/*, check/*).
// That service (a neural network behind the real school server) cannot be had here. These
// endpoints do NOT generate or recognise anything: each job is answered "работаем" on its first
// poll and is done on the next one, with a result built plainly from the request and the school
// state (lesson topic, learners' averages, the requested question kinds).
package ru.lannerel.journalteacher.stubs

import java.time.Duration
import java.time.LocalDateTime

const val JOB_RUNNING = "работаем"
const val JOB_DONE = "готово"

/** Every field of AiJobDto; [Job.fields] fills in the result. */
fun SchoolState.jobDto(j: Job): Map<String, Any?> {
    val done = j.polls > 1
    val base = linkedMapOf<String, Any?>(
        "job_id" to j.id, "kind" to j.kind, "status" to if (done) JOB_DONE else JOB_RUNNING,
        "seconds" to Duration.between(j.started, LocalDateTime.now()).seconds.toInt(),
        "who" to userName(j.userId), "error" to null,
        "title" to null, "topic" to null, "grade" to null, "pair" to null, "questions" to emptyList<Any>(),
        "raw" to null, "mode" to null, "lesson_id" to 0L, "common" to null, "individual" to emptyList<Any>(),
        "variant_group" to null, "variant_label" to null,
    )
    // Request fields are shown while running; the result fields only once done.
    for ((k, v) in j.fields) if (done || k in setOf("title", "topic", "grade", "pair", "mode", "lesson_id")) base[k] = v
    return base
}

/** Plain questions of the requested kinds about [topic]; no generation. */
fun plainQuestions(topic: String, kinds: List<String>, count: Int): List<Map<String, Any?>> =
    (1..count.coerceIn(1, 20)).map { n ->
        val ks = kinds.ifEmpty { listOf("one") }
        val kind = ks[(n - 1) % ks.size]
        val text = "Вопрос $n по теме «$topic»"
        val q = linkedMapOf<String, Any?>("id" to 0L, "kind" to kind, "text" to text, "points" to 1,
            "options" to null, "right" to null, "pairs" to null, "answers" to null)
        when (kind) {
            "one" -> { q["options"] = listOf("Верный ответ", "Неверный ответ", "Другой ответ"); q["right"] = listOf(0) }
            "multiple", "many" -> { q["options"] = listOf("Верно 1", "Неверно", "Верно 2"); q["right"] = listOf(0, 2) }
            "yesno" -> { q["options"] = listOf("Да", "Нет"); q["right"] = listOf(0) }
            "sequence" -> q["options"] = listOf("Первый шаг", "Второй шаг", "Третий шаг")
            "match" -> q["pairs"] = listOf(listOf("Понятие 1", "Определение 1"), listOf("Понятие 2", "Определение 2"))
            "key_numbers" -> { q["options"] = listOf("1", "2", "3", "4"); q["right"] = listOf(0, 2); q["answers"] = listOf("13") }
            else -> q["answers"] = listOf(topic)
        }
        q
    }

val aiRoutes = routes {
    auth("ai/status") {
        ok("available" to user.staff)
    }

    auth("ai/homework/start") {
        val s = state
        val l = s.editableLesson(user, long("lesson_id"))
        val wish = str("wish").trim()
        val mode = str("mode").ifBlank { "common" }
        val topic = l.topic.ifBlank { s.suggestion(l)?.get("title") as String? ?: s.subjects[l.subjectId]?.name.orEmpty() }
        val job = Job(s.newId(), "homework", user.id, LocalDateTime.now())
        job.fields["mode"] = mode
        job.fields["lesson_id"] = l.id
        job.fields["topic"] = topic
        job.fields["title"] = "Домашнее задание: ${s.pairTitle(l.classId, l.subjectId)}, ${l.date}"
        job.fields["pair"] = s.pairKey(l.classId, l.subjectId)
        val extra = if (wish.isNotEmpty()) " Учесть: $wish." else ""
        if (mode == "individual") {
            val p = s.periodOf(l.date) ?: s.currentPeriod()
            val ls = s.lessonsOf(l.classId, l.subjectId, p)
            job.fields["common"] = ""
            job.fields["individual"] = s.studentsOf(l.classId).map { st ->
                val avg = average(ls.mapNotNull { s.marks[it.id to st.id] })
                val text = when {
                    avg == null -> "Повторить тему «$topic» по учебнику и выполнить 3 упражнения.$extra"
                    avg >= 4.5 -> "Тема «$topic»: решить 2 задачи повышенной сложности и составить одну свою.$extra"
                    avg >= 3.5 -> "Тема «$topic»: выполнить 4 упражнения и проверить себя по ответам.$extra"
                    else -> "Тема «$topic»: разобрать пример из учебника и выполнить 3 простых упражнения.$extra"
                }
                linkedMapOf("student_id" to st.id, "name" to st.name, "avg" to fmt(avg), "text" to text)
            }
        } else {
            job.fields["common"] = "Повторить тему «$topic» и выполнить упражнения по ней.$extra"
            job.fields["individual"] = emptyList<Any>()
        }
        job.fields["raw"] = job.fields["common"]
        s.jobs[job.id] = job
        ok("job_id" to job.id)
    }

    auth("ai/task/start") {
        val s = state
        val (c, sub) = s.pairOf(user, str("pair"))
        val topic = str("topic").trim().ifBlank { fail("Укажите тему") }
        val kinds = array("kinds").map { it.asString }
        val job = Job(s.newId(), "task", user.id, LocalDateTime.now())
        job.fields["pair"] = s.pairKey(c, sub)
        job.fields["topic"] = topic
        job.fields["grade"] = str("grade")
        job.fields["title"] = "$topic (${s.subjects[sub]?.name.orEmpty()})"
        job.fields["questions"] = plainQuestions(topic, kinds, int("count", 5))
        s.jobs[job.id] = job
        ok("job_id" to job.id)
    }

    auth("ai/job") {
        val j = state.jobs[long("job_id")]?.takeIf { it.userId == user.id } ?: fail("Задача не найдена")
        j.polls++
        ok("job" to state.jobDto(j))
    }
}
