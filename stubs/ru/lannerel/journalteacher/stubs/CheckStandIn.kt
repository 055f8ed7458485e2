// Stand-in replacement for the school server's photo-grading service (check/*). That service (it
// reads a photographed written work and marks the mistakes) cannot be had here. These endpoints
// recognise NOTHING: the photo is only stored; a job answers "работаем" on its first check/status
// poll and is done on the next one, with no marked mistakes, a grade taken from the learner's
// average in the journal and a comment built plainly from the request (learner, what was checked,
// lesson, task). check/save keeps the check and puts its grade into the chosen lesson's cell.
package ru.lannerel.journalteacher.stubs

import java.time.Duration
import java.time.LocalDateTime

fun SchoolState.visibleCheck(u: User, id: Long, status: Int = 200): PhotoCheck {
    val c = more.checks[id] ?: fail("Проверка не найдена", status)
    if (u.role != "admin" && c.teacherId != u.id && u.studentId != c.studentId) fail("Проверка не найдена", status)
    return c
}

val checkRoutes = routes {
    auth("check/options") {
        val s = state
        val (c, sub) = s.pairOf(user, str("pair"))
        ok(
            "pair" to s.pairKey(c, sub),
            "students" to s.studentsOf(c).map { linkedMapOf("id" to it.id, "name" to it.name) },
            "lessons" to s.lessonsOf(c, sub, s.currentPeriod()).filter { !it.date.isAfter(s.today()) && it.change != "Отмена" }
                .asReversed().take(20).map { linkedMapOf("id" to it.id, "label" to "${s.dateTitle(it.date)} · ${it.topic.ifBlank { "без темы" }}") },
            "tasks" to s.tasks.values.filter { it.subjectId == sub && (it.authorId == user.id || it.sample || user.role == "admin") }
                .map { linkedMapOf("id" to it.id, "title" to it.title) },
        )
    }

    // Multipart without a token part: the token comes in the Authorization / X-Journal-Token headers.
    auth("check/start") {
        val s = state
        val photo = files["photo"] ?: files.values.firstOrNull() ?: fail("Фотография не передана")
        if (photo.bytes.isEmpty()) fail("Фотография пустая")
        if (photo.bytes.size > 20 * 1024 * 1024) fail("Фотография больше 20 МБ")
        val (c, sub) = s.pairOf(user, str("pair"))
        val st = s.students[long("student_id")]?.takeIf { it.classId == c } ?: fail("Выберите ученика этого класса")
        val lesson = long("lesson_id").takeIf { it != 0L }?.let { id ->
            s.lessons[id]?.takeIf { it.classId == c && it.subjectId == sub } ?: fail("Урок не из этого журнала")
        }
        val task = long("task_id").takeIf { it != 0L }?.let { id -> s.tasks[id]?.takeIf { it.subjectId == sub } ?: fail("Задание не найдено") }
        val what = str("what").trim()
        val p = s.currentPeriod()
        val avg = average(s.lessonsOf(c, sub, p).mapNotNull { s.marks[it.id to st.id] })
        val grade = suggestedFinal(avg).ifEmpty { "3" }
        val comment = buildString {
            append("${st.name}: ${what.ifBlank { "письменная работа" }}")
            lesson?.let { append(", урок ${it.date}${if (it.topic.isNotBlank()) " «${it.topic}»" else ""}") }
            task?.let { append(", задание «${it.title}»") }
            append(". ")
            append(if (avg != null) "Отметка предложена по среднему баллу ${fmt(avg)} за ${p?.name.orEmpty()}"
                else "Отметок за ${p?.name.orEmpty()} нет — предложена «3»")
            append(": работа по фото не распознавалась, проверьте её и исправьте отметку при необходимости.")
        }
        val text = "Снимок «${photo.fileName.ifBlank { "фото" }}», ${sizeText(photo.bytes.size.toLong())}. " +
            "Текст не распознан: сервиса проверки по фото на учебном стенде нет."
        val job = CheckJob(s.newId(), user.id, LocalDateTime.now(), c, sub, st.id, lesson?.id ?: 0L, task?.id ?: 0L,
            what, photo, text, grade, comment)
        s.more.checkJobs[job.id] = job
        ok("job_id" to job.id)
    }

    auth("check/status") {
        val j = state.more.checkJobs[long("job_id")]?.takeIf { it.userId == user.id } ?: fail("Проверка не найдена")
        j.polls++
        val done = j.polls > 1
        ok(
            "status" to if (done) JOB_DONE else JOB_RUNNING,
            "seconds" to Duration.between(j.started, LocalDateTime.now()).seconds.toInt(),
            "result" to if (!done) null else linkedMapOf(
                "text" to j.text, "errors" to emptyList<Any>(), "grade" to j.grade, "comment" to j.comment,
            ),
        )
    }

    auth("check/save") {
        val s = state
        val j = s.more.checkJobs[long("job_id")]?.takeIf { it.userId == user.id } ?: fail("Проверка не найдена")
        if (j.polls < 2) fail("Проверка ещё идёт — дождитесь результата")
        val grade = str("grade").trim()
        if (grade.isNotEmpty() && grade !in setOf("1", "2", "3", "4", "5")) fail("Отметка — число от 1 до 5")
        val check = s.more.checks.values.firstOrNull { it.jobId == j.id }
            ?: PhotoCheck(s.newId(), j.id, user.id, j.studentId, j.classId, j.subjectId, j.lessonId, j.what, j.text,
                emptyList(), grade, "", j.photo, s.now()).also { s.more.checks[it.id] = it }
        check.grade = grade
        check.comment = str("comment").trim()
        // The grade goes into the chosen lesson's cell ('/'-appended, at most 3); saving again replaces it.
        s.lessons[j.lessonId]?.takeIf { s.canEdit(user, it.classId, it.subjectId) && s.students[j.studentId] != null }?.let { l ->
            val parts = s.marks[l.id to j.studentId].orEmpty().split('/').filter { it.isNotBlank() }.toMutableList()
            if (check.journalMark.isNotEmpty()) parts.remove(check.journalMark)
            check.journalMark = if (grade.isNotEmpty() && parts.size < 3) grade.also { parts += it } else ""
            s.setMark(user, l, j.studentId, parts.joinToString("/"), "Отметка по фото работы")
        }
        ok("check_id" to check.id, "grade" to check.grade, "comment" to check.comment)
    }

    auth("check/list") {
        val s = state
        ok("checks" to s.more.checks.values.filter { user.role == "admin" || it.teacherId == user.id }.sortedByDescending { it.id }.map {
            linkedMapOf(
                "id" to it.id, "name" to s.students[it.studentId]?.name.orEmpty(), "class_name" to s.classes[it.classId]?.name.orEmpty(),
                "created" to it.created, "errors" to it.errors.size, "grade" to it.grade, "comment" to it.comment,
            )
        })
    }

    auth("check/view") {
        val s = state
        val c = s.visibleCheck(user, long("check_id"))
        ok("check" to linkedMapOf(
            "id" to c.id,
            "name" to listOf(s.students[c.studentId]?.name.orEmpty(), c.what).filter { it.isNotBlank() }.joinToString(" · "),
            "created" to c.created, "text" to c.text, "grade" to c.grade, "comment" to c.comment,
            "errors" to c.errors, "has_image" to c.photo.bytes.isNotEmpty(),
            "deletable" to (user.role == "admin" || c.teacherId == user.id),
        ))
    }

    auth("check/image") {
        val c = state.visibleCheck(user, long("check_id"), 404)
        Raw(c.photo.bytes, c.photo.contentType.ifBlank { "image/jpeg" }, c.photo.fileName.ifBlank { "check-${c.id}.jpg" })
    }

    auth("check/delete") {
        val c = state.visibleCheck(user, long("check_id"))
        if (user.role != "admin" && c.teacherId != user.id) fail("Удалить может только учитель, который проверял")
        state.more.checks.remove(c.id)
        ok()
    }
}
