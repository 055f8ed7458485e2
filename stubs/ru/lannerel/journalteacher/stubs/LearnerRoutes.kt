// Stand-in replacement for the school server: the learner's side — diary (marks are the ones
// teachers put into the journal), works issued to the learner (start, submit, focus/leave), news.
package ru.lannerel.journalteacher.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.Duration
import java.time.LocalDateTime
import kotlin.random.Random

/** The student behind a learner (or parent) account. */
fun SchoolState.learnerOf(u: User): Student =
    students[u.studentId]?.takeIf { u.studentId != 0L && !u.staff } ?: fail("Этот раздел доступен ученику")

/** Works issued to the learner: the class's, or targeted at them; not revoked or hidden. */
fun SchoolState.issuesOf(st: Student): List<Issue> =
    issues.values.filter { it.classId == st.classId && !it.revoked && !it.hidden && (it.targets == null || st.id in it.targets!!) }
        .sortedWith(compareByDescending<Issue> { it.created }.thenByDescending { it.id })

fun secondsLeft(i: Issue, s: Submission): Int =
    if (i.minutes <= 0) 0 else (i.minutes * 60L - Duration.between(s.started, LocalDateTime.now()).seconds).coerceAtLeast(0).toInt()

/** The order a sequence question's steps are shown in for one attempt: shown index → option index. */
fun shownOrder(sub: Submission, q: Question): List<Int> {
    val n = q.options.orEmpty().size
    val p = (0 until n).shuffled(Random((sub.code + q.id).hashCode()))
    return if (n > 1 && p == (0 until n).toList()) p.reversed() else p
}

fun answerInts(e: JsonElement): List<Int> =
    if (e.isJsonArray) e.asJsonArray.mapNotNull { it.takeIf { x -> x.isJsonPrimitive }?.asString?.toDoubleOrNull()?.toInt() }
    else listOfNotNull(e.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()?.toInt())

fun SchoolState.submissionByCode(st: Student, code: String): Submission =
    submissions.values.firstOrNull { it.code == code && it.studentId == st.id } ?: fail("Попытка не найдена")

val learnerRoutes = routes {
    auth("diary") {
        val s = state
        val st = s.learnerOf(user)
        val p = if (long("period") == 0L) s.currentPeriod() ?: fail("Период не найден") else s.period(long("period"))
        val ls = s.lessons.values.filter { it.classId == st.classId && it.date in p }.sortedWith(compareBy({ it.date }, { it.num }))
        val subjectIds = (s.assignments.filter { it.classId == st.classId }.map { it.subjectId } + ls.map { it.subjectId }).distinct()
        ok(
            "student" to linkedMapOf("id" to st.id, "name" to st.name, "class_id" to st.classId, "class_name" to s.classes[st.classId]?.name.orEmpty()),
            "period" to periodDto(p),
            "periods" to s.periods.values.map { periodDto(it) },
            "lessons" to ls.map { l ->
                linkedMapOf(
                    "lesson_id" to l.id, "date" to l.date.toString(), "subject_id" to l.subjectId,
                    "subject_name" to s.subjects[l.subjectId]?.name.orEmpty(), "topic" to l.topic, "homework" to l.homework,
                    "individual_homework" to s.individualHomework[l.id to st.id].orEmpty(), "mark" to s.marks[l.id to st.id].orEmpty(),
                    "num" to l.num, "time" to l.time, "room" to l.room, "state" to s.lessonStatus(l), "change" to l.change,
                )
            },
            "finals" to subjectIds.sortedBy { s.subjects[it]?.name }.map {
                linkedMapOf("subject_id" to it, "subject_name" to s.subjects[it]?.name.orEmpty(), "value" to s.finals[Triple(st.id, it, p.id)].orEmpty())
            },
        )
    }

    auth("diary/extra") {
        val s = state
        val st = s.learnerOf(user)
        val ids = s.lessons.values.filter { it.classId == st.classId }.map { it.id }.toSet()
        ok(
            "files" to s.files.values.filter { it.lessonId in ids }.groupBy { it.lessonId.toString() }.mapValues { (_, fs) ->
                fs.map {
                    linkedMapOf("id" to it.id, "name" to it.name, "size" to it.bytes.size.toLong(), "size_text" to sizeText(it.bytes.size.toLong()),
                        "created" to it.created, "author" to s.userName(it.authorId))
                }
            },
            "checks" to s.more.checks.values.filter { it.studentId == st.id }.sortedByDescending { it.id }.map {
                linkedMapOf("id" to it.id, "created" to it.created, "grade" to it.grade, "comment" to it.comment,
                    "subject_name" to s.subjects[it.subjectId]?.name.orEmpty(), "lesson_id" to it.lessonId)
            },
        )
    }

    auth("student/issues") {
        val s = state
        val st = s.learnerOf(user)
        ok("issues" to s.issuesOf(st).map { i ->
            val mine = s.submissions.values.filter { it.issueId == i.id && it.studentId == st.id && it.finished != null }
            val best = mine.maxByOrNull { it.attempt }
            linkedMapOf(
                "id" to i.id, "title" to i.title, "topic" to i.topic, "subject_name" to s.subjects[i.subjectId]?.name.orEmpty(),
                "state" to s.issueState(i), "opens" to i.opens, "closes" to i.closes, "minutes" to i.minutes,
                "attempts" to i.attempts, "attempts_done" to mine.size, "done" to (best != null),
                "percent" to (best?.percent ?: 0), "mark" to best?.mark.orEmpty(),
            )
        })
    }

    auth("student/work/start") {
        val s = state
        val st = s.learnerOf(user)
        val i = s.issuesOf(st).firstOrNull { it.id == long("issue_id") } ?: fail("Задание не найдено")
        when (s.issueState(i)) {
            "upcoming" -> fail("Задание откроется ${i.opens}")
            "finished" -> fail("Срок сдачи задания истёк")
        }
        val task = s.tasks[i.taskId] ?: fail("Задание не найдено")
        val mine = s.submissions.values.filter { it.issueId == i.id && it.studentId == st.id }
        // An attempt whose time ran out is handed in as it stands.
        mine.filter { it.finished == null && i.minutes > 0 && secondsLeft(i, it) == 0 }.forEach {
            it.finished = it.started.plusMinutes(i.minutes.toLong())
            s.grade(it)
        }
        val done = mine.count { it.finished != null }
        val open = mine.firstOrNull { it.finished == null }
        if (open == null && done >= i.attempts) fail("Все попытки использованы")
        val sub = open ?: Submission(s.newId(), i.id, st.id, done + 1, LocalDateTime.now().withNano(0), null, JsonObject()).also { s.submissions[it.id] = it }
        val qs = if (i.shuffle) task.questions.shuffled(Random(sub.code.hashCode())) else task.questions
        ok("work" to linkedMapOf(
            "issue_id" to i.id, "submission" to sub.code, "title" to i.title, "subject_name" to s.subjects[i.subjectId]?.name.orEmpty(),
            "attempt" to sub.attempt, "attempts" to i.attempts, "seconds_left" to secondsLeft(i, sub), "strict_time" to i.strictTime,
            "questions" to qs.map { q ->
                val opts = q.options.orEmpty()
                linkedMapOf(
                    "id" to q.id, "kind" to q.kind, "text" to q.text, "points" to q.points,
                    "options" to when (q.kind) {
                        "sequence" -> shownOrder(sub, q).map { opts[it] }
                        "match", "short_text" -> emptyList()
                        else -> opts
                    },
                    "left" to if (q.kind == "match") q.pairs.orEmpty().map { it.getOrElse(0) { "" } } else emptyList(),
                    "right" to if (q.kind == "match") q.pairs.orEmpty().map { it.getOrElse(1) { "" } }.shuffled(Random((sub.code + q.id).hashCode())) else emptyList(),
                    "saved" to sub.answers.get(q.id.toString()),
                )
            },
        ))
    }

    auth("student/work/submit") {
        val s = state
        val st = s.learnerOf(user)
        val sub = s.submissionByCode(st, str("submission"))
        if (sub.issueId != long("issue_id")) fail("Попытка не найдена")
        if (sub.finished != null) fail("Эта попытка уже отправлена")
        val i = s.issues[sub.issueId] ?: fail("Задание не найдено")
        if (i.revoked) fail("Задание отозвано учителем")
        val task = s.tasks[i.taskId] ?: fail("Задание не найдено")
        // Answers as SchoolState.check takes them; sequence steps come as shown indexes.
        val given = obj("answers")
        val answers = JsonObject()
        for (q in task.questions) {
            val a = given.get(q.id.toString())?.takeUnless { it.isJsonNull } ?: continue
            val order = shownOrder(sub, q)
            answers.add(q.id.toString(), if (q.kind == "sequence") JsonArray().apply { answerInts(a).mapNotNull { order.getOrNull(it) }.forEach { add(it) } } else a)
        }
        val now = LocalDateTime.now().withNano(0)
        s.awaySince.remove(sub.id)?.let { sub.awaySeconds += Duration.between(it, now).seconds.toInt() }
        sub.answers = answers
        sub.finished = now
        s.grade(sub)
        if (i.minutes > 0 && Duration.between(sub.started, now).seconds > i.minutes * 60L + 30) sub.late = true
        val done = s.submissions.values.count { it.issueId == i.id && it.studentId == st.id && it.finished != null }
        ok("result" to linkedMapOf(
            "percent" to sub.percent, "mark" to sub.mark, "score" to sub.score, "max_score" to sub.maxScore, "late" to sub.late,
            "left_attempts" to (i.attempts - done).coerceAtLeast(0),
            "details" to task.questions.map { q ->
                linkedMapOf("question" to q.text, "got" to s.check(q, answers.get(q.id.toString())).first,
                    "points" to q.points.toDouble(), "right" to if (i.showAnswers) s.rightText(q) else "")
            },
        ))
    }

    auth("student/work/focus") {
        val s = state
        val sub = s.submissionByCode(s.learnerOf(user), str("submission"))
        s.awaySince.remove(sub.id)?.let { sub.awaySeconds += Duration.between(it, LocalDateTime.now()).seconds.toInt() }
        ok()
    }

    auth("student/work/leave") {
        val s = state
        val sub = s.submissionByCode(s.learnerOf(user), str("submission"))
        if (sub.finished == null && sub.id !in s.awaySince) {
            sub.leaves++
            s.awaySince[sub.id] = LocalDateTime.now()
        }
        ok()
    }

    auth("news") {
        ok("news" to state.news.values.sortedWith(compareByDescending<News> { it.pinned }.thenByDescending { it.created }.thenByDescending { it.id })
            .map { linkedMapOf("id" to it.id, "title" to it.title, "body" to it.body, "created" to it.created, "author" to state.userName(it.authorId), "pinned" to it.pinned) })
    }
}
