// Stand-in replacement for the school server: pairs, schedule, "my day", the journal, offline
// sync, final marks and the period report.
package ru.lannerel.journalteacher.stubs

import java.time.LocalDate
import java.time.LocalDateTime

fun periodDto(p: Period) = linkedMapOf("id" to p.id, "name" to p.name, "start" to p.start.toString(), "finish" to p.finish.toString())

fun SchoolState.pairDto(a: Assignment) = linkedMapOf(
    "pair" to pairKey(a.classId, a.subjectId),
    "class_id" to a.classId, "class_name" to classes[a.classId]?.name.orEmpty(),
    "subject_id" to a.subjectId, "subject_name" to subjects[a.subjectId]?.name.orEmpty(),
)

fun SchoolState.lessonStatus(l: Lesson): String = when {
    l.change == "Отмена" -> "cancelled"
    !l.date.isAfter(today()) && l.topic.isNotBlank() -> "done"
    l.date.isBefore(today()) -> "no_topic"
    else -> "planned"
}

fun statusLabel(status: String) = when (status) {
    "cancelled" -> "Отменён"
    "done" -> "Проведён"
    "no_topic" -> "Нет темы"
    else -> "Запланирован"
}

/** The plan topic the lesson would take next: the first one with hours not yet given to lessons. */
fun SchoolState.suggestion(l: Lesson): Map<String, Any?>? {
    val plan = planOf(l.classId, l.subjectId) ?: return null
    // A topic ktp/distribute put on the lesson is suggested until the lesson gets its topic text.
    if (l.topicId != 0L) return plan.topics.firstOrNull { it.id == l.topicId && l.topic.isBlank() }?.let { topicRef(it) }
    val used = lessonsOf(l.classId, l.subjectId, null).groupingBy { it.topicId }.eachCount()
    val t = plan.topics.sortedBy { it.number }.firstOrNull { (used[it.id] ?: 0) < it.hours } ?: return null
    return topicRef(t)
}

fun topicRef(t: KtpTopic) = linkedMapOf("id" to t.id, "number" to t.number, "title" to t.title)

fun SchoolState.scheduleLesson(l: Lesson, u: User): Map<String, Any?> {
    val status = lessonStatus(l)
    return linkedMapOf(
        "id" to l.id, "date" to l.date.toString(), "pair" to pairKey(l.classId, l.subjectId),
        "class_id" to l.classId, "class_name" to classes[l.classId]?.name.orEmpty(),
        "subject_id" to l.subjectId, "subject_name" to subjects[l.subjectId]?.name.orEmpty(),
        "topic" to l.topic, "homework" to l.homework,
        "num" to l.num, "time" to l.time, "room" to l.room, "change" to l.change,
        "state" to status, "status" to status, "status_label" to statusLabel(status),
        "substitute" to (l.teacherId != 0L && l.teacherId != u.id && u.role != "admin"),
        "scheduled" to l.scheduled, "editable" to canEdit(u, l.classId, l.subjectId),
        "revision" to l.revision, "suggestion" to suggestion(l),
    )
}

/** The journal of one class×subject for a period, every list present. */
fun SchoolState.journalDto(classId: Long, subjectId: Long, p: Period): Map<String, Any?> {
    val studs = studentsOf(classId)
    val ls = lessonsOf(classId, subjectId, p)
    val ids = ls.map { it.id }.toSet()
    val sids = studs.map { it.id }.toSet()
    val workMarks = issues.values.filter { it.transferLessonId in ids }.flatMap { i ->
        val date = lessons[i.transferLessonId]?.date?.toString()
        bestOf(i).values.filter { it.studentId in sids }.map {
            linkedMapOf("lesson_id" to i.transferLessonId, "student_id" to it.studentId, "value" to it.mark, "title" to i.title, "date" to date)
        }
    }
    return linkedMapOf(
        "pair" to pairKey(classId, subjectId),
        "class" to linkedMapOf("id" to classId, "name" to classes[classId]?.name.orEmpty()),
        "subject" to linkedMapOf("id" to subjectId, "name" to subjects[subjectId]?.name.orEmpty()),
        "period" to periodDto(p),
        "students" to studs.map { linkedMapOf("id" to it.id, "name" to it.name) },
        "lessons" to ls.map { linkedMapOf("id" to it.id, "date" to it.date.toString(), "topic" to it.topic, "homework" to it.homework) },
        "marks" to marks.filter { (k, v) -> k.first in ids && k.second in sids && v.isNotBlank() }
            .map { (k, v) -> linkedMapOf("lesson_id" to k.first, "student_id" to k.second, "value" to v) },
        "server_time" to LocalDateTime.now().withNano(0).toString(),
        "work_marks" to workMarks,
    )
}

private val markPieces = setOf("1", "2", "3", "4", "5", "н", "б", "у", "п", "осв", "зач", "нз")

/** "" clears a cell; otherwise 1 to 3 marks joined by '/'. */
fun validMark(v: String): Boolean {
    if (v.isEmpty()) return true
    val parts = v.split('/')
    return parts.size <= 3 && parts.all { it.trim().lowercase() in markPieces }
}

/** Sets a cell and records the change (who, when, old → new) in the pair's history under [action]. */
fun SchoolState.setMark(u: User, l: Lesson, studentId: Long, value: String, action: String = "Отметка") {
    val key = l.id to studentId
    val before = marks[key].orEmpty()
    if (value.isEmpty()) marks.remove(key) else marks[key] = value
    if (before != value) {
        log(u, l.classId, l.subjectId, action,
            "${students[studentId]?.name.orEmpty()}, урок ${l.date}: ${before.ifEmpty { "—" }} → ${value.ifEmpty { "—" }}")
    }
}

/** Average of the numeric marks, or null. */
fun average(values: List<String>): Double? {
    val nums = values.flatMap { it.split('/') }.mapNotNull { it.trim().toIntOrNull() }
    return if (nums.isEmpty()) null else nums.average()
}

fun fmt(d: Double?): String = d?.let { String.format(java.util.Locale.ROOT, "%.2f", it) } ?: ""

/** Suggested final mark: the average rounded half up. */
fun suggestedFinal(avg: Double?): String = avg?.let { Math.floor(it + 0.5).toInt().coerceIn(1, 5).toString() } ?: ""

fun SchoolState.report(u: User, pair: String, periodId: Long): Map<String, Any?> {
    val (c, s) = pairOf(u, pair)
    val p = if (periodId == 0L) currentPeriod() ?: fail("Период не найден") else period(periodId)
    val ls = lessonsOf(c, s, p)
    val rows = studentsOf(c).map { st ->
        val vals = ls.mapNotNull { marks[it.id to st.id]?.takeIf { v -> v.isNotBlank() } }
        val pieces = vals.flatMap { it.split('/') }
        val avg = average(vals)
        linkedMapOf(
            "student_id" to st.id, "name" to st.name,
            "marks" to vals.joinToString(" "),
            "count" to pieces.count { it.trim().toIntOrNull() != null },
            "absent" to pieces.count { it.trim().lowercase() == "н" },
            "avg" to fmt(avg),
            "final" to finals[Triple(st.id, s, p.id)].orEmpty(),
            "suggested" to suggestedFinal(avg),
        )
    }
    return ok(
        "pair" to pair, "editable" to canEdit(u, c, s),
        "class_name" to classes[c]?.name.orEmpty(), "subject_name" to subjects[s]?.name.orEmpty(), "subject_id" to s,
        "period" to periodDto(p), "lessons" to ls.size,
        "class_avg" to fmt(rows.mapNotNull { (it["avg"] as String).toDoubleOrNull() }.takeIf { it.isNotEmpty() }?.average()),
        "rows" to rows,
    )
}

val journalRoutes = routes {
    auth("pairs") {
        ok(
            "pairs" to state.pairsOf(user).map { state.pairDto(it) },
            "periods" to state.periods.values.map { periodDto(it) },
            "school" to state.schoolName,
        )
    }

    auth("schedule") {
        val start = runCatching { LocalDate.parse(str("start")) }.getOrElse { fail("Неверная дата начала") }
        val days = int("days", 7).coerceIn(1, 62)
        val finish = start.plusDays(days - 1L)
        val pairs = state.pairsOf(user).map { it.classId to it.subjectId }.toSet()
        val ls = state.lessons.values
            .filter { !it.date.isBefore(start) && !it.date.isAfter(finish) && (it.classId to it.subjectId) in pairs }
            .sortedWith(compareBy({ it.date }, { it.num }))
        ok("start" to start.toString(), "finish" to finish.toString(), "lessons" to ls.map { state.scheduleLesson(it, user) })
    }

    auth("day") {
        val date = str("date").ifBlank { state.today().toString() }.let {
            runCatching { LocalDate.parse(it) }.getOrElse { fail("Неверная дата") }
        }
        val s = state
        val mine = s.pairsOf(user)
        val pairs = mine.map { it.classId to it.subjectId }.toSet()
        val gaps = s.lessons.values.filter {
            (it.classId to it.subjectId) in pairs && it.date.isBefore(date) && !it.date.isBefore(date.minusDays(14)) &&
                it.topic.isBlank() && it.change != "Отмена"
        }.sortedWith(compareBy({ it.date }, { it.num })).map {
            linkedMapOf("id" to it.id, "date" to it.date.toString(), "num" to it.num, "title" to s.pairTitle(it.classId, it.subjectId))
        }
        val ktp = mine.map { a ->
            val plan = s.planOf(a.classId, a.subjectId)
            linkedMapOf("title" to s.pairTitle(a.classId, a.subjectId), "state" to (plan?.let { ktpStatusLabel(it.status) } ?: "нет КТП"))
        }
        val works = s.issues.values.filter {
            (it.classId to it.subjectId) in pairs && !it.revoked && !it.archived && !it.hidden
        }.mapNotNull { i ->
            val total = s.targetsOf(i).size
            val done = s.bestOf(i).size
            if (done > 0 && i.moved.size < done) linkedMapOf("title" to i.title, "class_name" to s.classes[i.classId]?.name.orEmpty(), "done" to done, "total" to total) else null
        }
        val dayLessons = s.lessons.values.filter { it.date == date }
        val school = if (user.role != "admin") null else {
            val p = s.periodOf(date) ?: s.currentPeriod()
            val lagging = s.users.values.filter { it.role == "teacher" }.map { t ->
                val own = s.lessons.values.filter { it.teacherId == t.id && it.date.isBefore(date) && (p == null || it.date in p) }
                linkedMapOf("name" to t.name, "count" to own.count { it.topic.isBlank() }, "total" to own.size)
            }.filter { (it["count"] as Int) > 0 }
            val sparse = s.assignments.distinctBy { it.classId to it.subjectId }.map { a ->
                val ls = s.lessonsOf(a.classId, a.subjectId, p).filter { it.date.isBefore(date) }
                val studs = s.studentsOf(a.classId)
                val withMarks = studs.count { st -> ls.any { s.marks[it.id to st.id].orEmpty().isNotBlank() } }
                linkedMapOf("name" to s.pairTitle(a.classId, a.subjectId), "count" to studs.size - withMarks, "total" to studs.size)
            }.filter { (it["count"] as Int) > 0 }
            linkedMapOf(
                "total" to dayLessons.size,
                "cancelled" to dayLessons.count { it.change == "Отмена" },
                "replaced" to dayLessons.count { it.change == "Замена" },
                "review" to s.plans.values.count { it.status == "review" },
                "lagging" to lagging, "sparse" to sparse, "sparse_total" to sparse.sumOf { it["count"] as Int },
                "period_name" to p?.name.orEmpty(),
            )
        }
        ok(
            "date" to date.toString(), "title" to s.dateTitle(date), "is_today" to (date == s.today()),
            "school_day" to dayLessons.isNotEmpty(), "gaps" to gaps, "ktp" to ktp,
            "pending_works" to works.size, "works" to works, "school" to school,
        )
    }

    auth("journal") {
        val (c, s) = state.pairOf(user, str("pair"))
        ok("journal" to state.journalDto(c, s, state.period(long("period"))))
    }

    auth("sync") {
        val s = state
        val results = mutableListOf<Map<String, Any?>>()
        val lessonResults = mutableListOf<Map<String, Any?>>()
        var applied = 0
        // Offline ids of lessons added in this request (or an earlier one) → server ids.
        fun real(id: Long): Long = if (id < 0) s.localLessonIds[user.id to id] ?: id else id
        fun editable(id: Long): Lesson {
            val l = s.lessons[real(id)] ?: fail("Урок не найден")
            if (!s.canEdit(user, l.classId, l.subjectId)) fail("Нет доступа к этому уроку")
            return l
        }
        for (e in array("lesson_ops")) {
            val op = e.asJsonObject
            val opId = op.get("op_id")?.asString.orEmpty()
            val kind = op.get("kind")?.asString.orEmpty()
            val localId = op.get("lesson_id")?.asLong ?: 0L
            s.syncResults[opId]?.let { lessonResults += it + ("duplicate" to true); continue }
            val r = try {
                when (kind) {
                    "add" -> {
                        val (c, sub) = s.pairOf(user, op.get("pair")?.asString.orEmpty())
                        val p = s.period(op.get("period")?.asLong ?: 0)
                        val date = runCatching { LocalDate.parse(op.get("date")?.asString.orEmpty()) }.getOrElse { fail("Неверная дата урока") }
                        if (date !in p) fail("Дата урока вне выбранного периода")
                        val num = (s.lessons.values.filter { it.classId == c && it.date == date }.maxOfOrNull { it.num } ?: 0) + 1
                        val l = Lesson(s.newId(), c, sub, user.id, date, num, s.bells.getOrElse(num - 1) { "" }, "",
                            op.get("topic")?.asString.orEmpty(), op.get("homework")?.asString.orEmpty(), scheduled = false)
                        s.lessons[l.id] = l
                        if (localId < 0) s.localLessonIds[user.id to localId] = l.id
                        s.log(user, c, sub, "Урок добавлен", "${l.date}: ${l.topic}")
                        linkedMapOf("op_id" to opId, "ok" to true, "kind" to kind, "local_lesson_id" to localId, "lesson_id" to l.id, "duplicate" to false, "error" to null)
                    }
                    "update" -> {
                        val l = editable(localId)
                        l.topic = op.get("topic")?.takeIf { !it.isJsonNull }?.asString ?: l.topic
                        l.homework = op.get("homework")?.takeIf { !it.isJsonNull }?.asString ?: l.homework
                        if (l.topicId != 0L && s.planOf(l.classId, l.subjectId)?.topics?.any { it.id == l.topicId && it.title == l.topic } != true) l.topicId = 0
                        l.revision++
                        s.log(user, l.classId, l.subjectId, "Урок изменён", "${l.date}: ${l.topic}")
                        linkedMapOf("op_id" to opId, "ok" to true, "kind" to kind, "local_lesson_id" to localId, "lesson_id" to l.id, "duplicate" to false, "error" to null)
                    }
                    "delete" -> {
                        val l = editable(localId)
                        s.lessons.remove(l.id)
                        s.marks.keys.removeIf { it.first == l.id }
                        s.log(user, l.classId, l.subjectId, "Урок удалён", l.date.toString())
                        linkedMapOf("op_id" to opId, "ok" to true, "kind" to kind, "local_lesson_id" to localId, "lesson_id" to l.id, "duplicate" to false, "error" to null)
                    }
                    else -> fail("Неизвестная операция: $kind")
                }
            } catch (f: Fail) {
                linkedMapOf("op_id" to opId, "ok" to false, "kind" to kind, "local_lesson_id" to localId, "lesson_id" to 0L, "duplicate" to false, "error" to f.message)
            }
            if (r["ok"] == true) applied++
            if (opId.isNotBlank()) s.syncResults[opId] = r
            lessonResults += r
        }
        for (e in array("ops")) {
            val op = e.asJsonObject
            val opId = op.get("op_id")?.asString.orEmpty()
            s.syncResults[opId]?.let { results += it + ("duplicate" to true); continue }
            val r = try {
                val l = editable(op.get("lesson_id")?.asLong ?: 0L)
                val studentId = op.get("student_id")?.asLong ?: 0L
                if (s.students[studentId]?.classId != l.classId) fail("Ученик не из этого класса")
                val value = op.get("value")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
                if (!validMark(value)) fail("Недопустимая отметка: $value")
                s.setMark(user, l, studentId, value)
                linkedMapOf("op_id" to opId, "ok" to true, "duplicate" to false, "error" to null)
            } catch (f: Fail) {
                linkedMapOf("op_id" to opId, "ok" to false, "duplicate" to false, "error" to f.message)
            }
            if (r["ok"] == true) applied++
            if (opId.isNotBlank()) s.syncResults[opId] = r
            results += r
        }
        val pull = obj("pull")
        val pullPair = pull.get("pair")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
        val pullPeriod = pull.get("period")?.takeIf { !it.isJsonNull }?.asLong ?: 0L
        val journal = if (pullPair.isBlank() || pullPeriod == 0L) null else {
            val (c, sub) = s.pairOf(user, pullPair)
            s.journalDto(c, sub, s.period(pullPeriod))
        }
        ok("applied" to applied, "results" to results, "lesson_results" to lessonResults, "journal" to journal)
    }

    auth("final") {
        val st = state.students[long("student_id")] ?: fail("Ученик не найден")
        val subjectId = long("subject_id")
        if (state.subjects[subjectId] == null) fail("Предмет не найден")
        val p = state.period(long("period_id"))
        if (!state.canEdit(user, st.classId, subjectId)) fail("Нет доступа к этому журналу")
        val value = str("value").trim()
        if (value.isNotEmpty() && value.lowercase() !in setOf("1", "2", "3", "4", "5", "зач", "незач", "осв", "н/а")) fail("Недопустимая итоговая отметка: $value")
        val key = Triple(st.id, subjectId, p.id)
        val before = state.finals[key].orEmpty()
        if (value.isEmpty()) state.finals.remove(key) else state.finals[key] = value
        if (before != value) {
            state.log(user, st.classId, subjectId, "Итоговая отметка",
                "${st.name}, ${p.name}: ${before.ifEmpty { "—" }} → ${value.ifEmpty { "—" }}")
        }
        ok()
    }

    auth("report") { state.report(user, str("pair"), long("period")) }

    auth("report/csv") {
        val r = state.report(user, str("pair"), long("period"))
        @Suppress("UNCHECKED_CAST")
        val rows = r["rows"] as List<Map<String, Any?>>
        val p = r["period"] as Map<*, *>
        val text = buildString {
            append("${r["class_name"]};${r["subject_name"]};${p["name"]}\r\n")
            append("Ученик;Отметки;Количество;Пропуски;Средний балл;Рекомендуемая;Итоговая\r\n")
            for (row in rows) {
                append(listOf("name", "marks", "count", "absent", "avg", "suggested", "final").joinToString(";") { k ->
                    row[k].toString().replace(";", ",").replace("\"", "'")
                }).append("\r\n")
            }
            append("Средний балл класса;;;;${r["class_avg"]};;\r\n")
        }
        ok("filename" to "vedomost-${r["class_name"]}-${r["subject_id"]}-${p["id"]}.csv", "text" to text)
    }
}

fun ktpStatusLabel(status: String) = when (status) {
    "approved" -> "утверждён"
    "review" -> "на проверке"
    "returned" -> "возвращён на доработку"
    "draft" -> "черновик"
    else -> status
}
