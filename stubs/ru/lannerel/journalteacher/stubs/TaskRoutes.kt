// Stand-in replacement for the school server: the task bank (tasks, questions, the text parser),
// issuing a task to a class, and variants of a task.
package ru.lannerel.journalteacher.stubs

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDateTime

/** Question kinds the server stores and grades ("many" is the app editor's name for "multiple"). */
val questionKinds = setOf("one", "multiple", "many", "yesno", "sequence", "match", "short_text", "key_numbers")

/** A task the user may read: a sample, an own one, or any for an admin. */
fun SchoolState.readableTask(u: User, id: Long): Task {
    val t = tasks[id] ?: fail("Задание не найдено")
    if (!u.staff || !t.sample && t.authorId != u.id && u.role != "admin") fail("Нет доступа к этому заданию")
    return t
}

fun taskEditable(u: User, t: Task) = !t.sample && (t.authorId == u.id || u.role == "admin")

fun SchoolState.editableTask(u: User, id: Long): Task {
    val t = readableTask(u, id)
    if (!taskEditable(u, t)) fail("Образец нельзя изменить — сделайте копию")
    return t
}

/** The task holding a question, and the question. */
fun SchoolState.questionOf(u: User, id: Long): Pair<Task, Question> {
    val t = tasks.values.firstOrNull { t -> t.questions.any { it.id == id } } ?: fail("Вопрос не найден")
    editableTask(u, t.id)
    return t to t.questions.first { it.id == id }
}

/** Every field of QItemDto. */
fun qItem(q: Question) = linkedMapOf(
    "id" to q.id, "kind" to q.kind, "text" to q.text, "points" to q.points,
    "options" to q.options, "right" to q.right, "pairs" to q.pairs, "answers" to q.answers,
)

/** The question's `body` (TaskQuestionDto, question/save): {"options","right","pairs","answers"}. */
fun questionBody(q: Question): String =
    SchoolServer.gson.toJson(linkedMapOf("options" to q.options, "right" to q.right, "pairs" to q.pairs, "answers" to q.answers))

/** Reads options/right/pairs/answers (and id, kind, text, points when present) from a QItemDto or a body. */
fun questionFrom(id: Long, e: JsonObject, kind: String, text: String, points: Int): Question = try {
    fun arr(k: String) = e.get(k)?.takeIf { it.isJsonArray }?.asJsonArray
    fun str(x: JsonElement) = if (x.isJsonNull) "" else x.asString
    Question(id, kind, text, points,
        arr("options")?.map { str(it) },
        arr("right")?.mapNotNull { str(it).toDoubleOrNull()?.toInt() },
        arr("pairs")?.map { p -> if (p.isJsonArray) p.asJsonArray.map { str(it) } else listOf(str(p)) },
        arr("answers")?.map { str(it) })
} catch (x: RuntimeException) {
    if (x is Fail) throw x
    fail("Неверный формат вопроса")
}

fun questionFromItem(id: Long, e: JsonObject): Question {
    fun s(k: String, d: String) = e.get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: d
    return questionFrom(id, e, s("kind", "one"), s("text", "").trim(), s("points", "1").toDoubleOrNull()?.toInt() ?: 1)
}

/** Why a question cannot be saved in a full task, or null. */
fun problemOf(q: Question): String? {
    val opts = q.options.orEmpty()
    return when {
        q.kind !in questionKinds -> "неизвестный вид «${q.kind}»"
        q.text.isBlank() -> "нет текста"
        q.points < 1 -> "баллы меньше 1"
        q.kind in setOf("one", "multiple", "many", "yesno") ->
            if (opts.count { it.isNotBlank() } < 2) "меньше двух вариантов"
            else if (q.right.isNullOrEmpty() || q.right!!.any { it !in opts.indices }) "не отмечен верный вариант"
            else null
        q.kind == "sequence" -> if (opts.count { it.isNotBlank() } < 2) "меньше двух шагов" else null
        q.kind == "match" -> if (q.pairs.orEmpty().none { it.size >= 2 && it[0].isNotBlank() && it[1].isNotBlank() }) "нет пар" else null
        else -> if (q.answers.orEmpty().none { it.isNotBlank() }) "нет верного ответа" else null
    }
}

/**
 * Puts the valid questions of a task/create_full or task/update_full request into [t]
 * (replacing its questions); an id of a question already in [t] is kept. Returns (saved, skipped).
 */
fun SchoolState.fillQuestions(t: Task, items: List<JsonElement>): Pair<Int, Int> {
    val old = t.questions.map { it.id }.toSet()
    val kept = mutableListOf<Question>()
    var skipped = 0
    for (e in items) {
        if (!e.isJsonObject) { skipped++; continue }
        val given = e.asJsonObject.get("id")?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()?.toLong() ?: 0L
        val q = questionFromItem(if (given in old && kept.none { it.id == given }) given else newId(), e.asJsonObject)
        if (problemOf(q) != null) { skipped++; continue }
        kept += q
    }
    t.questions.clear()
    t.questions += kept
    return kept.size to skipped
}

fun SchoolState.taskDto(t: Task) = linkedMapOf(
    "id" to t.id, "title" to t.title, "topic" to t.topic, "grade" to t.grade, "is_sample" to t.sample,
    "variant_group" to t.variantGroup, "variant_label" to t.variantLabel, "questions" to t.questions.size,
)

/**
 * The plain-text parser of task/parse. Mode "match" (or text whose every line is
 * "word — meaning", "word - meaning" or "word = meaning") gives one match question. Otherwise
 * each line that is not an option or an answer starts a question ("1." numbering is dropped);
 * option lines start with "+", "-", "*", "•" or "а)"; "+"/"*" or a trailing "*" marks a right
 * option; "Ответ: …" (";"-separated) gives accepted answers. Options Да/Нет, one right → one;
 * several right → many; no options → short_text.
 */
fun parseTaskText(text: String, mode: String): List<Map<String, Any?>> {
    val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
    val sep = Regex("\\s+[—–-]\\s+|\\s*=\\s*")
    val option = Regex("^([+*•-]|[a-zа-яё]\\))\\s*(.+)$", RegexOption.IGNORE_CASE)
    val answer = Regex("^(ответ|ответы|answer)\\s*:\\s*(.*)$", RegexOption.IGNORE_CASE)
    val asPairs = mode.lowercase() in setOf("match", "pairs", "dictionary", "vocab", "words") ||
        lines.isNotEmpty() && mode.lowercase() in setOf("", "auto") &&
        lines.all { sep.containsMatchIn(it) && !option.matches(it) && !answer.matches(it) }
    if (asPairs) {
        val pairs = lines.mapNotNull { l -> sep.find(l)?.let { m -> listOf(l.substring(0, m.range.first).trim(), l.substring(m.range.last + 1).trim()) } }
            .filter { it[0].isNotEmpty() && it[1].isNotEmpty() }
        if (pairs.isEmpty()) return emptyList()
        return listOf(qItem(Question(0, "match", "Соедините пары", 1, pairs = pairs)))
    }
    class Draft(val text: String) { val options = mutableListOf<String>(); val right = mutableListOf<Int>(); val answers = mutableListOf<String>() }
    val drafts = mutableListOf<Draft>()
    for (l in lines) {
        val cur = drafts.lastOrNull()
        val a = answer.find(l)
        val o = option.find(l)
        when {
            a != null && cur != null -> cur.answers += a.groupValues[2].split(';').map { it.trim() }.filter { it.isNotEmpty() }
            o != null && cur != null -> {
                var body = o.groupValues[2].trim()
                var right = o.groupValues[1] == "+" || o.groupValues[1] == "*"
                if (body.endsWith("*") || body.endsWith("(+)")) { right = true; body = body.removeSuffix("*").removeSuffix("(+)").trim() }
                if (right) cur.right += cur.options.size
                cur.options += body
            }
            else -> drafts += Draft(l.replace(Regex("^\\d+[.)]\\s*"), ""))
        }
    }
    return drafts.map { d ->
        when {
            d.options.isEmpty() -> Question(0, "short_text", d.text, 1, answers = d.answers)
            d.right.size > 1 -> Question(0, "many", d.text, 1, options = d.options, right = d.right)
            else -> Question(0, "one", d.text, 1, options = d.options, right = d.right)
        }
    }.map { qItem(it) }
}

/** A new issue of [t] to class [classId] (all its students, or [targets]), settings from the request. */
fun Call.newIssue(t: Task, classId: Long, subjectId: Long, targets: Set<Long>?): Issue {
    val s = state
    if (t.questions.isEmpty()) fail("В задании «${t.title}» нет вопросов")
    val opens = str("opens").ifBlank { s.today().toString() }
    val closes = str("closes")
    if (closes.isNotBlank() && closes < opens) fail("Срок окончания раньше начала")
    val i = Issue(s.newId(), t.id, classId, subjectId, user.id, t.title, t.topic, opens, closes,
        int("minutes").coerceAtLeast(0), int("attempts", 1).coerceAtLeast(1), bool("shuffle", true),
        bool("show_answers"), bool("strict_time", true), bool("one_by_one"),
        created = s.today().toString(), targets = targets)
    s.issues[i.id] = i
    return i
}

/** The variant group's tasks for a subject, by label. */
fun SchoolState.variantTasks(u: User, group: String, subjectId: Long): List<Task> =
    tasks.values.filter { it.variantGroup == group && it.subjectId == subjectId && (it.sample || it.authorId == u.id || u.role == "admin") }
        .sortedWith(compareBy({ it.variantLabel.toIntOrNull() ?: Int.MAX_VALUE }, { it.variantLabel }, { it.id }))

val taskRoutes = routes {
    auth("tasks") {
        val (c, sub) = state.pairOf(user, str("pair"))
        ok("pair" to state.pairKey(c, sub),
            "tasks" to state.tasks.values.filter { it.subjectId == sub && (it.sample || it.authorId == user.id || user.role == "admin") }
                .sortedWith(compareBy<Task> { it.sample }.thenByDescending { it.id }).map { state.taskDto(it) })
    }

    auth("task/create") {
        val (c, sub) = state.pairOf(user, str("pair"))
        val title = str("title").trim().ifBlank { fail("Введите название задания") }
        val t = Task(state.newId(), sub, user.id, title, str("topic").trim(), str("grade").trim())
        state.tasks[t.id] = t
        ok("task_id" to t.id, "pair" to state.pairKey(c, sub))
    }

    auth("task/get") {
        val t = state.readableTask(user, long("task_id"))
        ok("task" to linkedMapOf(
            "id" to t.id, "title" to t.title, "topic" to t.topic, "grade" to t.grade, "subject_id" to t.subjectId,
            "author" to if (t.sample) "Образец" else state.userName(t.authorId),
            "questions" to t.questions.mapIndexed { n, q ->
                linkedMapOf("id" to q.id, "kind" to q.kind, "text" to q.text, "body" to questionBody(q), "points" to q.points, "sort" to n + 1)
            },
        ))
    }

    auth("task/save") {
        val t = state.editableTask(user, long("task_id"))
        t.title = str("title").trim().ifBlank { fail("Введите название задания") }
        t.topic = str("topic").trim()
        t.grade = str("grade").trim()
        ok()
    }

    auth("task/delete") {
        val t = state.editableTask(user, long("task_id"))
        if (state.issues.values.any { it.taskId == t.id }) fail("Задание «${t.title}» уже выдано — сначала удалите выдачи")
        state.tasks.remove(t.id)
        ok()
    }

    auth("task/full") {
        val t = state.readableTask(user, long("task_id"))
        ok("task" to linkedMapOf(
            "id" to t.id, "title" to t.title, "topic" to t.topic, "grade" to t.grade,
            "author" to if (t.sample) "Образец" else state.userName(t.authorId),
            "editable" to taskEditable(user, t), "questions" to t.questions.map { qItem(it) },
        ))
    }

    auth("task/create_full") {
        val (_, sub) = state.pairOf(user, str("pair"))
        val title = str("title").trim().ifBlank { fail("Введите название задания") }
        val t = Task(state.newId(), sub, user.id, title, str("topic").trim(), str("grade").trim(),
            variantGroup = str("variant_group").trim(), variantLabel = str("variant_label").trim())
        val (saved, skipped) = state.fillQuestions(t, array("questions").toList())
        state.tasks[t.id] = t
        ok("task_id" to t.id, "saved" to saved, "skipped" to skipped)
    }

    auth("task/update_full") {
        val t = state.editableTask(user, long("task_id"))
        val title = str("title").trim().ifBlank { fail("Введите название задания") }
        val (saved, skipped) = state.fillQuestions(t, array("questions").toList())
        t.title = title
        t.topic = str("topic").trim()
        t.grade = str("grade").trim()
        ok("task_id" to t.id, "saved" to saved, "skipped" to skipped)
    }

    auth("task/copy") {
        val src = state.readableTask(user, long("task_id"))
        val t = Task(state.newId(), src.subjectId, user.id, "${src.title} (копия)", src.topic, src.grade)
        src.questions.forEach { q ->
            t.questions += Question(state.newId(), q.kind, q.text, q.points, q.options?.toList(), q.right?.toList(),
                q.pairs?.map { it.toList() }, q.answers?.toList())
        }
        state.tasks[t.id] = t
        ok("task_id" to t.id)
    }

    auth("task/parse") {
        if (!user.staff) fail("Нет доступа")
        val text = str("text").ifBlank { fail("Вставьте текст задания") }
        val qs = parseTaskText(text, str("mode"))
        ok("kind" to qs.firstOrNull()?.get("kind"), "questions" to qs)
    }

    auth("question/add") {
        val t = state.editableTask(user, long("task_id"))
        val kind = str("kind", "one").ifBlank { "one" }
        if (kind !in questionKinds) fail("Неизвестный вид вопроса: $kind")
        val q = Question(state.newId(), kind, "", 1)
        when (kind) {
            "one", "multiple", "many", "sequence" -> q.options = listOf("", "")
            "yesno" -> { q.options = listOf("Да", "Нет"); q.right = listOf(0) }
            "match" -> q.pairs = listOf(listOf("", ""))
            else -> q.answers = listOf("")
        }
        t.questions += q
        ok("question_id" to q.id)
    }

    auth("question/save") {
        val (t, q) = state.questionOf(user, long("question_id"))
        val body = str("body").ifBlank { "{}" }
        val parsed = try { JsonParser.parseString(body) } catch (e: Exception) { fail("Неверный формат вопроса") }
        if (!parsed.isJsonObject) fail("Неверный формат вопроса")
        val points = int("points", q.points)
        if (points < 1) fail("Баллы за вопрос — не меньше 1")
        val n = questionFrom(q.id, parsed.asJsonObject, q.kind, str("text").trim(), points)
        t.questions[t.questions.indexOf(q)] = n
        ok()
    }

    auth("question/delete") {
        val (t, q) = state.questionOf(user, long("question_id"))
        t.questions.remove(q)
        ok()
    }

    auth("task/issue") {
        val (c, sub) = state.pairOf(user, str("pair"))
        val t = state.readableTask(user, long("task_id"))
        if (t.subjectId != sub) fail("Задание другого предмета")
        val i = newIssue(t, c, sub, null)
        ok("issue_id" to i.id, "title" to i.title, "pair" to state.pairKey(c, sub))
    }

    auth("variants") {
        val s = state
        val (c, sub) = s.pairOf(user, str("pair"))
        val group = str("group").trim().ifBlank { fail("Не указана группа вариантов") }
        val vs = s.variantTasks(user, group, sub)
        val ids = vs.map { it.id }.toSet()
        val byStudent = s.issues.values.filter { it.classId == c && it.taskId in ids && it.targets != null }
            .sortedBy { it.id }.flatMap { i -> i.targets!!.map { it to i.taskId } }.toMap()
        ok("group" to group, "pair" to s.pairKey(c, sub),
            "variants" to vs.map { linkedMapOf("id" to it.id, "title" to it.title, "label" to it.variantLabel, "questions" to it.questions.size) },
            "students" to s.studentsOf(c).map { linkedMapOf("id" to it.id, "name" to it.name, "task_id" to (byStudent[it.id] ?: 0L)) })
    }

    auth("variants/issue") {
        val s = state
        val (c, sub) = s.pairOf(user, str("pair"))
        val vs = s.variantTasks(user, str("group").trim(), sub).associateBy { it.id }
        if (vs.isEmpty()) fail("В группе нет вариантов")
        val byTask = linkedMapOf<Long, MutableSet<Long>>()
        for (e in array("assignment")) {
            val o = e.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            val sid = o.get("student_id")?.asString?.toDoubleOrNull()?.toLong() ?: 0L
            val tid = o.get("task_id")?.asString?.toDoubleOrNull()?.toLong() ?: 0L
            if (tid == 0L) continue
            if (s.students[sid]?.classId != c) fail("Ученик $sid не из этого класса")
            if (tid !in vs) fail("Задание $tid не из этой группы вариантов")
            byTask.getOrPut(tid) { linkedSetOf() } += sid
        }
        if (byTask.isEmpty()) fail("Распределите варианты по ученикам")
        byTask.forEach { (tid, sids) -> newIssue(vs.getValue(tid), c, sub, sids) }
        ok("issued" to byTask.size, "students" to byTask.values.sumOf { it.size })
    }

    // A variant "generated" by the stand-in: the task's questions with the choice options
    // rotated (right answers follow) and match pairs in another order; result through ai/job.
    auth("task/variant/start") {
        val s = state
        val (c, sub) = s.pairOf(user, str("pair"))
        val t = s.readableTask(user, long("task_id"))
        if (t.questions.isEmpty()) fail("В задании нет вопросов")
        if (t.variantGroup.isBlank()) {
            if (!taskEditable(user, t)) fail("Образец нельзя изменить — сделайте копию")
            t.variantGroup = "v${t.id}"
            t.variantLabel = "1"
        }
        val label = ((s.tasks.values.filter { it.variantGroup == t.variantGroup }.mapNotNull { it.variantLabel.toIntOrNull() }.maxOrNull() ?: 1) + 1).toString()
        val job = Job(s.newId(), "variant", user.id, LocalDateTime.now())
        job.fields["pair"] = s.pairKey(c, sub)
        job.fields["topic"] = t.topic
        job.fields["grade"] = t.grade
        job.fields["title"] = "${t.title}, вариант $label"
        job.fields["variant_group"] = t.variantGroup
        job.fields["variant_label"] = label
        job.fields["questions"] = t.questions.map { q ->
            val opts = q.options.orEmpty()
            val n = Question(0, q.kind, q.text, q.points, q.options, q.right, q.pairs?.reversed(), q.answers)
            if (opts.size > 1 && q.kind in setOf("one", "multiple", "many")) {
                n.options = opts.drop(1) + opts.first()
                n.right = q.right?.map { (it - 1 + opts.size) % opts.size }?.sorted()
            }
            qItem(n)
        }
        s.jobs[job.id] = job
        ok("job_id" to job.id)
    }
}
