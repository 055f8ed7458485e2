// Stand-in replacement for the school server: issued works, their results and submissions,
// moving results to the journal, archive/hide/revoke/delete/reissue and the results CSV.
package ru.lannerel.journalteacher.stubs

import java.time.Duration
import java.time.LocalDate

fun SchoolState.issue(u: User, id: Long, status: Int = 200): Issue {
    val i = issues[id] ?: fail("Задание не найдено", status)
    if (!canEdit(u, i.classId, i.subjectId)) fail("Нет доступа к этому заданию")
    return i
}

fun duration(s: Submission): String {
    val f = s.finished ?: return ""
    val sec = Duration.between(s.started, f).seconds.coerceAtLeast(0)
    return "%d:%02d".format(sec / 60, sec % 60)
}

fun SchoolState.issueDto(i: Issue, u: User) = linkedMapOf(
    "id" to i.id, "pair" to pairKey(i.classId, i.subjectId),
    "class_name" to classes[i.classId]?.name.orEmpty(), "subject_name" to subjects[i.subjectId]?.name.orEmpty(),
    "title" to i.title, "topic" to i.topic, "state" to issueState(i),
    "opens" to i.opens, "closes" to i.closes, "minutes" to i.minutes, "attempts" to i.attempts,
    "done" to bestOf(i).size, "total" to targetsOf(i).size,
    "author" to userName(i.teacherId), "created" to i.created,
    "revoked" to i.revoked, "editable" to canEdit(u, i.classId, i.subjectId), "hidden" to i.hidden,
    "task_id" to i.taskId, "shuffle" to i.shuffle, "show_answers" to i.showAnswers, "strict_time" to i.strictTime,
    "one_by_one" to i.oneByOne, "targeted" to (i.targets != null), "archived" to i.archived,
    "in_journal" to i.moved.size, "transfer_date" to i.transferDate,
)

fun SchoolState.workState(i: Issue, u: User): Map<String, Any?> {
    val best = bestOf(i)
    val tl = lessons[i.transferLessonId]
    return linkedMapOf(
        "editable" to canEdit(u, i.classId, i.subjectId), "archived" to i.archived,
        "closed" to (issueState(i) == "finished"), "revoked" to i.revoked,
        "variants" to maxOf(1, tasks[i.taskId]?.variantGroup?.takeIf { it.isNotBlank() }?.let { g -> tasks.values.count { it.variantGroup == g } } ?: 1),
        "submitted" to best.size, "moved" to i.moved.keys.count { it in best },
        "all_moved" to (best.isNotEmpty() && best.keys.all { it in i.moved }),
        "twos_candidates" to targetsOf(i).count { it.id !in best && it.id !in i.moved },
        "lesson_id" to i.transferLessonId, "limit" to i.closes.ifBlank { null },
        "transfer_date" to i.transferDate,
        "transfer_lessons" to tl?.let { "${it.date} · ${it.topic.ifBlank { "без темы" }}" },
        "transfer_count" to i.moved.size,
    )
}

/**
 * Copies the latest marks of a work into one lesson's cells ('/'-append, at most 3 marks);
 * with [twos], students who did not submit get a "2". Moving to another lesson takes the marks
 * out of the earlier one.
 */
fun SchoolState.transfer(u: User, i: Issue, lessonId: Long, twos: Boolean): Map<String, Any?> {
    val l = lessons[lessonId] ?: fail("Урок не найден")
    if (l.classId != i.classId || l.subjectId != i.subjectId) fail("Урок другого класса или предмета")
    if (i.transferLessonId != 0L && i.transferLessonId != l.id) {
        lessons[i.transferLessonId]?.let { old ->
            for ((sid, v) in i.moved) {
                val parts = marks[old.id to sid].orEmpty().split('/').filter { it.isNotBlank() }.toMutableList()
                parts.remove(v)
                setMark(u, old, sid, parts.joinToString("/"), "Отметка из работы «${i.title}» снята")
            }
        }
        i.moved.clear()
    }
    var added = 0; var appended = 0; var already = 0; var full = 0
    val best = bestOf(i)
    for (st in targetsOf(i)) {
        val mark = best[st.id]?.mark ?: if (twos) "2" else continue
        if (i.moved[st.id] == mark) { already++; continue }
        val cell = marks[l.id to st.id].orEmpty()
        val parts = cell.split('/').filter { it.isNotBlank() }
        when {
            parts.isEmpty() -> { setMark(u, l, st.id, mark, "Отметка из работы «${i.title}»"); added++ }
            parts.size >= 3 -> { full++; continue }
            else -> { setMark(u, l, st.id, "$cell/$mark", "Отметка из работы «${i.title}»"); appended++ }
        }
        i.moved[st.id] = mark
    }
    i.transferLessonId = l.id
    i.transferDate = l.date.toString()
    val message = "Оценки перенесены на урок ${l.date}: новых $added, дописано $appended" +
        (if (already > 0) ", уже были $already" else "") + (if (full > 0) ", нет места $full" else "")
    return linkedMapOf("added" to added, "appended" to appended, "already" to already, "full" to full, "message" to message)
}

fun SchoolState.submissionDetail(s: Submission): Map<String, Any?> {
    val i = issues[s.issueId]
    val task = i?.let { tasks[it.taskId] }
    return linkedMapOf(
        "id" to s.id, "issue_id" to s.issueId, "student_id" to s.studentId,
        "student_name" to students[s.studentId]?.name.orEmpty(), "task_title" to (i?.title ?: task?.title).orEmpty(),
        "attempt" to s.attempt, "started" to s.started.toString().replace('T', ' '),
        "finished" to s.finished?.toString()?.replace('T', ' ').orEmpty(),
        "score" to s.score, "max_score" to s.maxScore, "percent" to s.percent, "mark" to s.mark, "late" to s.late,
        "leaves" to s.leaves, "away_seconds" to s.awaySeconds, "duration" to duration(s),
        "details" to task?.questions.orEmpty().mapIndexed { n, q ->
            val (got, answer) = check(q, s.answers.get(q.id.toString()))
            linkedMapOf("number" to n + 1, "question_id" to q.id, "kind" to q.kind, "text" to q.text, "answer" to answer,
                "right" to rightText(q), "got" to got, "points" to q.points.toDouble(), "correct" to (got >= q.points))
        },
    )
}

val workRoutes = routes {
    auth("issues") {
        val pair = str("pair")
        val mine = if (pair.isBlank()) state.pairsOf(user).map { it.classId to it.subjectId }.toSet() else setOf(state.pairOf(user, pair))
        ok("issues" to state.issues.values.filter { (it.classId to it.subjectId) in mine }
            .sortedWith(compareByDescending<Issue> { it.created }.thenByDescending { it.id }).map { state.issueDto(it, user) })
    }

    auth("issue/results") {
        val s = state
        val i = s.issue(user, long("issue_id"))
        val best = s.bestOf(i)
        val targets = s.targetsOf(i)
        val p = runCatching { LocalDate.parse(i.opens) }.getOrNull()?.let { s.periodOf(it) } ?: s.currentPeriod()
        val rows = targets.map { st ->
            val b = best[st.id]
            val all = s.submissions.values.filter { it.issueId == i.id && it.studentId == st.id && it.finished != null }.sortedBy { it.attempt }
            linkedMapOf(
                "student_id" to st.id, "name" to st.name, "done" to (b != null),
                "percent" to (b?.percent ?: 0), "mark" to b?.mark.orEmpty(), "attempts_done" to all.size,
                "finished" to b?.finished?.toString()?.replace('T', ' ').orEmpty(),
                "score" to (b?.score ?: 0.0), "max_score" to (b?.maxScore ?: 0.0), "duration" to (b?.let { duration(it) } ?: ""),
                "late" to (b?.late ?: false),
                "risk_label" to if ((b?.leaves ?: 0) > 0) "Уходил из приложения" else "",
                "risk_detail" to if ((b?.leaves ?: 0) > 0) "${b!!.leaves} раз, ${b.awaySeconds} с вне приложения" else "",
                "submission_id" to (b?.id ?: 0L),
                "attempts" to all.map {
                    linkedMapOf("id" to it.id, "attempt" to it.attempt, "percent" to it.percent, "score" to it.score, "max_score" to it.maxScore, "mark" to it.mark, "duration" to duration(it), "late" to it.late)
                },
                "in_journal" to i.moved[st.id],
            )
        }
        ok(
            "issue" to linkedMapOf(
                "id" to i.id, "title" to i.title, "topic" to i.topic,
                "class_id" to i.classId, "class_name" to s.classes[i.classId]?.name.orEmpty(),
                "subject_id" to i.subjectId, "subject_name" to s.subjects[i.subjectId]?.name.orEmpty(),
                "opens" to i.opens, "closes" to i.closes, "minutes" to i.minutes, "attempts" to i.attempts,
            ),
            "summary" to linkedMapOf(
                "total" to targets.size, "done" to best.size, "waiting" to targets.size - best.size,
                "avg" to if (best.isEmpty()) -1 else Math.round(best.values.map { it.percent }.average()).toInt(),
            ),
            "lessons" to s.lessonsOf(i.classId, i.subjectId, p).map { linkedMapOf("id" to it.id, "date" to it.date.toString(), "topic" to it.topic) },
            "results" to rows,
            "work" to s.workState(i, user),
        )
    }

    auth("submission/view") {
        val sub = state.submissions[long("submission_id")] ?: fail("Работа не найдена")
        val i = state.issues[sub.issueId] ?: fail("Задание не найдено")
        val mine = state.students[sub.studentId] != null && user.studentId == sub.studentId
        if (!mine && !state.canEdit(user, i.classId, i.subjectId)) fail("Нет доступа к этой работе")
        ok("submission" to state.submissionDetail(sub))
    }

    auth("issue/to-journal") {
        val i = state.issue(user, long("issue_id"))
        ok(*state.transfer(user, i, long("lesson_id"), false).toList().toTypedArray())
    }

    auth("work/transfer") {
        val i = state.issue(user, long("issue_id"))
        val twos = bool("missing_twos")
        val r = state.transfer(user, i, long("lesson_id"), twos)
        ok("message" to r["message"], "archived" to i.archived)
    }

    auth("work/archive") {
        val i = state.issue(user, long("issue_id"))
        i.archived = !bool("restore")
        ok("message" to if (i.archived) "Работа «${i.title}» в архиве" else "Работа «${i.title}» возвращена из архива", "archived" to i.archived)
    }

    auth("issue/hide") {
        state.issue(user, long("issue_id")).hidden = bool("hidden")
        ok()
    }

    auth("issue/revoke") {
        val i = state.issue(user, long("issue_id"))
        i.revoked = bool("revoked")
        ok("issue_id" to i.id, "revoked" to i.revoked, "submissions_deleted" to 0)
    }

    auth("issue/delete") {
        val i = state.issue(user, long("issue_id"), 404)
        val subs = state.submissions.values.filter { it.issueId == i.id }.map { it.id }
        subs.forEach { state.submissions.remove(it) }
        state.issues.remove(i.id)
        ok("issue_id" to i.id, "revoked" to i.revoked, "submissions_deleted" to subs.size)
    }

    auth("issue/reissue") {
        val s = state
        val old = s.issue(user, long("issue_id"))
        val targets: Set<Long>? = if (bool("only_missing")) {
            val best = s.bestOf(old)
            s.targetsOf(old).map { it.id }.filter { it !in best }.toSet().ifEmpty { fail("Все ученики уже выполнили эту работу") }
        } else old.targets
        val opens = str("opens").ifBlank { s.today().toString() }
        val closes = str("closes")
        if (closes.isNotBlank() && closes < opens) fail("Срок окончания раньше начала")
        val i = Issue(s.newId(), old.taskId, old.classId, old.subjectId, user.id, old.title, old.topic, opens, closes,
            int("minutes", old.minutes), int("attempts", old.attempts).coerceAtLeast(1), bool("shuffle", old.shuffle),
            bool("show_answers", old.showAnswers), bool("strict_time", old.strictTime), bool("one_by_one", old.oneByOne),
            created = s.today().toString(), targets = targets)
        s.issues[i.id] = i
        if (bool("hide_old")) old.hidden = true
        ok("issue_id" to i.id, "students" to s.targetsOf(i).size, "targeted" to (targets != null))
    }

    auth("issue/csv") {
        val s = state
        val i = s.issue(user, long("issue_id"))
        val best = s.bestOf(i)
        val text = buildString {
            append("${i.title};${s.classes[i.classId]?.name.orEmpty()};${s.subjects[i.subjectId]?.name.orEmpty()};${i.opens} — ${i.closes}\r\n")
            append("Ученик;Выполнено;Баллы;Из;Процент;Отметка;Время;Окончено;В журнале\r\n")
            for (st in s.targetsOf(i)) {
                val b = best[st.id]
                append(listOf(st.name, if (b != null) "да" else "нет", b?.score?.toString().orEmpty(), b?.maxScore?.toString().orEmpty(),
                    b?.percent?.toString().orEmpty(), b?.mark.orEmpty(), b?.let { duration(it) }.orEmpty(),
                    b?.finished?.toString()?.replace('T', ' ').orEmpty(), i.moved[st.id].orEmpty()).joinToString(";"))
                append("\r\n")
            }
        }
        ok("filename" to "rezultaty-${i.id}.csv", "text" to text)
    }
}
