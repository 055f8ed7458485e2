// Stand-in replacement for the school server: thematic plans (KTP). A plan goes draft → review
// → approved (or returned → review again); an approved plan is changed through a new edition
// (a draft copy with the same topic ids, so lessons stay linked). Approval puts the topics on
// the pair's lessons (ktp/distribute); ktp/topic is in LessonRoutes.kt.
package ru.lannerel.journalteacher.stubs

import java.time.format.DateTimeFormatter
import java.util.UUID

val ktpEditable = setOf("draft", "returned")

fun ktpLabel(status: String) = if (status == "archived") "прежняя редакция" else ktpStatusLabel(status)

/** The first calendar year of the school year the periods belong to. */
fun SchoolState.schoolYear(): Int =
    (periods.values.minOfOrNull { it.start } ?: today()).let { if (it.monthValue >= 7) it.year else it.year - 1 }

/** The latest edition of each pair's plan. */
fun SchoolState.latestPlans(): List<KtpPlan> =
    plans.values.groupBy { it.classId to it.subjectId }.map { (_, l) -> l.maxByOrNull { it.version }!! }
        .sortedWith(compareBy({ classes[it.classId]?.name }, { subjects[it.subjectId]?.name }))

class KtpProgress(val hours: Int, val scheduled: Int, val due: Int, val done: Int, val behind: Int)

/** Hours in the plan, the pair's lessons, lessons held by today and those held on a plan topic. */
fun SchoolState.ktpProgress(p: KtpPlan): KtpProgress {
    val hours = p.topics.sumOf { it.hours }
    val ls = lessonsOf(p.classId, p.subjectId, null).filter { it.change != "Отмена" }
    val ids = p.topics.map { it.id }.toSet()
    val held = ls.filter { !it.date.isAfter(today()) }
    val due = minOf(hours, held.size)
    val done = minOf(hours, held.count { it.topic.isNotBlank() && it.topicId in ids })
    return KtpProgress(hours, ls.size, due, done, if (p.status == "approved") maxOf(0, due - done) else 0)
}

fun SchoolState.ktpRow(p: KtpPlan, u: User): LinkedHashMap<String, Any?> {
    val pr = ktpProgress(p)
    return linkedMapOf(
        "id" to p.id, "class_name" to classes[p.classId]?.name.orEmpty(), "subject_name" to subjects[p.subjectId]?.name.orEmpty(),
        "teacher_name" to userName(p.teacherId), "year" to schoolYear(), "version" to p.version, "revision" to p.revision,
        "status" to p.status, "status_label" to ktpLabel(p.status), "comment" to p.comment,
        "topics" to p.topics.size, "hours" to pr.hours, "own" to (p.teacherId == u.id),
        "due" to pr.due, "done" to pr.done, "behind" to pr.behind,
    )
}

/** What blocks sending the plan for review. */
fun ktpErrors(p: KtpPlan): List<String> = buildList {
    if (p.topics.isEmpty()) add("В плане нет ни одной темы")
    p.topics.filter { it.title.isBlank() }.forEach { add("Тема № ${it.number} без названия") }
    p.topics.filter { it.hours < 1 }.forEach { add("Тема № ${it.number}: часов должно быть не меньше одного") }
}

fun SchoolState.ktpPlanDto(p: KtpPlan, u: User): Map<String, Any?> {
    val pr = ktpProgress(p)
    val mayEdit = p.teacherId == u.id || u.role == "admin"
    val latest = planOf(p.classId, p.subjectId) === p
    val linked = lessonsOf(p.classId, p.subjectId, null).filter { it.topicId != 0L }.groupBy { it.topicId }
    val short = DateTimeFormatter.ofPattern("dd.MM")
    val warnings = buildList {
        if (p.topics.isNotEmpty() && pr.hours != pr.scheduled) add("В плане ${pr.hours} ч., а уроков в расписании ${pr.scheduled}")
        p.topics.filter { it.title.isNotBlank() }.groupBy { it.title.trim().lowercase() }.values
            .filter { it.size > 1 }.forEach { add("Тема «${it.first().title}» встречается ${it.size} раза") }
    }
    return ktpRow(p, u) + linkedMapOf(
        "topics_list" to p.topics.sortedBy { it.number }.map { t ->
            val ls = linked[t.id].orEmpty()
            linkedMapOf(
                "id" to t.id, "number" to t.number, "title" to t.title, "hours" to t.hours,
                "allocated" to ls.size, "completed" to ls.count { !it.date.isAfter(today()) && it.topic.isNotBlank() },
                "lessons" to ls.map { linkedMapOf("date" to it.date.toString(), "short" to it.date.format(short), "state" to lessonStatus(it)) },
            )
        },
        "errors" to ktpErrors(p), "warnings" to warnings, "scheduled" to pr.scheduled,
        "events" to p.events.map { linkedMapOf("action" to it.action, "comment" to it.comment, "who" to it.who, "at" to it.at) },
        "can_review" to (u.role == "admin" && p.status == "review"),
        "can_submit" to (mayEdit && p.status in ktpEditable),
        "can_withdraw" to (mayEdit && p.status == "review"),
        "editable" to (mayEdit && p.status in ktpEditable),
        "can_distribute" to (mayEdit && p.status == "approved"),
        "can_new_edition" to (mayEdit && p.status == "approved" && latest),
    )
}

/** A draft copy of an approved plan, one version up; topics keep their ids. */
fun SchoolState.ktpEdition(u: User, p: KtpPlan): KtpPlan {
    if (p.status != "approved") fail("Новую редакцию можно создать только из утверждённого КТП")
    if (planOf(p.classId, p.subjectId) !== p) fail("Новая редакция этого КТП уже создана")
    val n = KtpPlan(newId(), p.classId, p.subjectId, p.teacherId, "draft", version = p.version + 1)
    p.topics.forEach { n.topics += KtpTopic(it.id, it.number, it.title, it.hours) }
    n.events += KtpEvent("edition", "Редакция ${n.version} на основе редакции ${p.version}", u.name, now())
    plans[n.id] = n
    return n
}

/**
 * Links the plan's topics, hour by hour in order, to the pair's lessons from today on that have no
 * topic text and no linked topic; [redo] first takes the links off those lessons. Hours already
 * given to lessons count. Returns the number of lessons linked.
 */
fun SchoolState.distribute(p: KtpPlan, redo: Boolean): Int {
    val ls = lessonsOf(p.classId, p.subjectId, null).filter { it.change != "Отмена" }
    val open = ls.filter { it.topic.isBlank() && !it.date.isBefore(today()) }
    if (redo) open.filter { it.topicId != 0L }.forEach { it.topicId = 0; it.revision++ }
    val used = ls.filter { it.topicId != 0L }.groupingBy { it.topicId }.eachCount()
    val queue = p.topics.sortedBy { it.number }.flatMap { t -> List(maxOf(0, t.hours - (used[t.id] ?: 0))) { t } }.iterator()
    var n = 0
    for (l in open) {
        if (l.topicId != 0L) continue
        if (!queue.hasNext()) break
        l.topicId = queue.next().id
        l.revision++
        n++
    }
    return n
}

/** Reads a CSV topic table: number, title, hours (';', tab or ',' separated; a header row is skipped). */
fun parseKtpTable(text: String): List<KtpImportRow> {
    fun cells(line: String): List<String> {
        val sep = when { ';' in line -> ';'; '\t' in line -> '\t'; else -> ',' }
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val ch = line[i]
            when {
                ch == '"' && quoted && i + 1 < line.length && line[i + 1] == '"' -> { cur.append('"'); i++ }
                ch == '"' -> quoted = !quoted
                ch == sep && !quoted -> { out += cur.toString().trim(); cur.clear() }
                else -> cur.append(ch)
            }
            i++
        }
        out += cur.toString().trim()
        return out
    }
    val rows = mutableListOf<KtpImportRow>()
    var next = 1
    text.lines().forEachIndexed { n, line ->
        val c = cells(line)
        if (c.all { it.isBlank() }) return@forEachIndexed
        val (num, title, hours) = when {
            c.size >= 3 -> Triple(c[0], c[1], c[2])
            c.size == 2 && c[0].toIntOrNull() != null -> Triple(c[0], c[1], "1")
            c.size == 2 -> Triple("", c[0], c[1])
            else -> Triple("", c[0], "1")
        }
        if (rows.isEmpty() && num.toIntOrNull() == null && hours.toIntOrNull() == null) return@forEachIndexed  // header
        val errors = mutableListOf<String>()
        val number = if (num.isBlank()) next else num.trimEnd('.').toIntOrNull() ?: run { errors += "Номер — не число: $num"; next }
        if (title.isBlank()) errors += "Нет названия темы"
        val h = hours.toIntOrNull()
        if (h == null) errors += "Часы — не число: $hours"
        else if (h !in 1..200) errors += "Часов должно быть от 1 до 200"
        rows += KtpImportRow(n + 1, number, title, h ?: 0, errors)
        next = number + 1
    }
    return rows
}

val ktpRoutes = routes {
    auth("ktp") {
        val s = state
        if (!user.staff) fail("КТП доступны только учителям")
        val latest = s.latestPlans()
        val missing = s.pairsOf(user).filter { s.planOf(it.classId, it.subjectId) == null }
        val admin = user.role == "admin"
        ok(
            "year" to "${s.schoolYear()}/${s.schoolYear() + 1}",
            "mine" to latest.filter { it.teacherId == user.id }.map { s.ktpRow(it, user) },
            "missing" to missing.map { s.pairTitle(it.classId, it.subjectId) },
            "missing_pairs" to missing.map {
                linkedMapOf("class_id" to it.classId, "subject_id" to it.subjectId, "title" to s.pairTitle(it.classId, it.subjectId))
            },
            "school" to if (!admin) null else linkedMapOf(
                "review" to latest.filter { it.status == "review" }.map { s.ktpRow(it, user) },
                "all" to latest.map { s.ktpRow(it, user) },
                "behind" to latest.filter { s.ktpProgress(it).behind > 0 }.map { s.ktpRow(it, user) },
            ),
            "can_review" to admin,
        )
    }

    auth("ktp/create") {
        val s = state
        val c = long("class_id")
        val sub = long("subject_id")
        if (s.classes[c] == null || s.subjects[sub] == null) fail("Класс и предмет не найдены")
        if (!s.canEdit(user, c, sub)) fail("Вы не ведёте этот предмет в этом классе")
        val source = long("copy_id").takeIf { it != 0L }?.let { s.plans[it] ?: fail("КТП для копирования не найден") }
        val existing = s.planOf(c, sub)
        val plan = if (existing != null && source === existing) s.ktpEdition(user, existing) else {
            if (existing != null) fail("У этого класса уже есть КТП (${ktpLabel(existing.status)}) — откройте его")
            val teacher = s.assignments.firstOrNull { it.classId == c && it.subjectId == sub }?.teacherId ?: user.id
            val p = KtpPlan(s.newId(), c, sub, teacher, "draft")
            source?.topics?.sortedBy { it.number }?.forEach { p.topics += KtpTopic(s.newId(), it.number, it.title, it.hours) }
            p.events += KtpEvent("create", source?.let { "Копия КТП ${s.pairTitle(it.classId, it.subjectId)}" } ?: "", user.name, s.now())
            s.plans[p.id] = p
            p
        }
        ok("plan_id" to plan.id)
    }

    auth("ktp/plan") {
        ok("plan" to state.ktpPlanDto(state.ktpPlan(user, long("plan_id")), user))
    }

    auth("ktp/action") {
        val s = state
        val p = s.ktpPlan(user, long("plan_id"))
        if (long("revision") != p.revision) fail("КТП уже изменили. Обновите план.")
        val admin = user.role == "admin"
        val action = str("action").trim()
        val comment = str("comment").trim()
        fun need(vararg st: String) { if (p.status !in st) fail("Сейчас КТП «${ktpLabel(p.status)}» — это действие недоступно") }
        when (action) {
            "submit" -> {
                need("draft", "returned")
                ktpErrors(p).firstOrNull()?.let { fail(it) }
                p.status = "review"
            }
            "withdraw" -> { need("review"); p.status = "draft" }
            "approve" -> {
                if (!admin) fail("КТП утверждает администрация")
                need("review")
                s.plans.values.filter { it !== p && it.classId == p.classId && it.subjectId == p.subjectId && it.status == "approved" }
                    .forEach { it.status = "archived" }
                p.status = "approved"
                p.comment = comment
            }
            "return" -> {
                if (!admin) fail("КТП возвращает администрация")
                need("review")
                if (comment.isBlank()) fail("Напишите, что нужно исправить")
                p.status = "returned"
                p.comment = comment
            }
            "new_edition", "edition", "redo", "new" -> { s.ktpEdition(user, p); return@auth ok() }
            else -> fail("Неизвестное действие: $action")
        }
        p.revision++
        p.events += KtpEvent(action, comment, user.name, s.now())
        // After approval the topics go onto the lessons by themselves.
        if (p.status == "approved") s.distribute(p, false)
        ok()
    }

    auth("ktp/distribute") {
        val p = state.ktpPlan(user, long("plan_id"))
        if (p.status != "approved") fail("Темы ставятся на уроки после утверждения КТП")
        val n = state.distribute(p, bool("redo"))
        p.events += KtpEvent("distribute", "Темы поставлены на уроки: $n", user.name, state.now())
        ok("count" to n, "added" to n)
    }

    auth("ktp/import") {
        val s = state
        val p = s.ktpPlan(user, long("plan_id"))
        if (p.status !in ktpEditable) fail("КТП на проверке или утверждён — создайте новую редакцию, чтобы менять темы")
        if (long("revision") != p.revision) fail("КТП уже изменили. Обновите план.")
        val f = files["file"] ?: files.values.firstOrNull() ?: fail("Файл не передан")
        if (f.bytes.isEmpty()) fail("Файл пустой")
        if (f.bytes.size > 5 * 1024 * 1024) fail("Файл больше 5 МБ")
        val zip = f.bytes.size > 4 && f.bytes[0] == 'P'.code.toByte() && f.bytes[1] == 'K'.code.toByte()
        if (zip || f.fileName.substringAfterLast('.', "").lowercase() in setOf("xls", "doc", "pdf", "rtf")) {
            fail("Стенд читает только CSV с колонками «№», «Тема», «Часы» — сохраните таблицу как CSV")
        }
        var text = String(f.bytes, Charsets.UTF_8)
        if ('\uFFFD' in text) text = String(f.bytes, charset("windows-1251"))
        val rows = parseKtpTable(text.removePrefix("\uFEFF"))
        if (rows.isEmpty()) fail("В файле не найдено ни одной темы")
        val good = rows.filter { it.errors.isEmpty() }
        val have = p.topics.map { it.title.trim().lowercase() }.toSet()
        val token = UUID.randomUUID().toString()
        s.more.ktpImports[token] = KtpImport(token, p.id, user.id, p.revision, good)
        ok(
            "import_token" to token,
            "rows" to rows.map {
                linkedMapOf("row" to it.row, "number" to it.number, "title" to it.title, "hours" to it.hours, "errors" to it.errors)
            },
            "topics" to good.size, "hours" to good.sumOf { it.hours }, "bad" to rows.size - good.size,
            "existing" to p.topics.size, "conflicts" to good.count { it.title.trim().lowercase() in have },
        )
    }

    auth("ktp/import/commit") {
        val s = state
        val imp = s.more.ktpImports[str("import_token")]?.takeIf { it.userId == user.id }
            ?: fail("Загрузка файла устарела — выберите файл ещё раз")
        val p = s.ktpPlan(user, imp.planId)
        if (p.status !in ktpEditable) fail("КТП на проверке или утверждён — создайте новую редакцию, чтобы менять темы")
        if (p.revision != imp.revision) fail("КТП изменили после загрузки файла — загрузите файл ещё раз")
        val replace = bool("replace")
        if (replace) {
            val gone = p.topics.map { it.id }.toSet()
            p.topics.clear()
            s.lessons.values.filter { it.topicId in gone }.forEach { it.topicId = 0 }
        }
        // Appending skips topics whose title the plan already has.
        val have = p.topics.map { it.title.trim().lowercase() }.toSet()
        val add = imp.rows.sortedBy { it.number }.filter { replace || it.title.trim().lowercase() !in have }
        add.forEach { p.topics += KtpTopic(s.newId(), 0, it.title.trim(), it.hours) }
        p.topics.forEachIndexed { i, t -> t.number = i + 1 }
        p.revision++
        p.events += KtpEvent("import", "Из файла добавлено тем: ${add.size}" + if (replace) " (вместо прежних)" else "", user.name, s.now())
        s.more.ktpImports.remove(imp.token)
        ok("count" to p.topics.size, "added" to add.size)
    }
}
