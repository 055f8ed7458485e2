// Stand-in replacement for the school server: its in-memory state (the school, people, lessons,
// marks, plans, works) and the seed loader for stubs/school.json. Tests may read and change it
// (synchronized on the state object) to set up or check what the app did.
package ru.lannerel.journalteacher.stubs

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import java.util.UUID

class User(val id: Long, var login: String, var password: String, var name: String, var role: String,
           var active: Boolean = true, var studentId: Long = 0) {
    val staff: Boolean get() = role == "teacher" || role == "admin"
}
class Period(val id: Long, var name: String, var start: LocalDate, var finish: LocalDate) {
    operator fun contains(d: LocalDate) = !d.isBefore(start) && !d.isAfter(finish)
}
class Subject(val id: Long, var name: String)
class SchoolClass(val id: Long, var name: String, var teacherUserId: Long = 0)
class Student(val id: Long, var name: String, var classId: Long, var note: String = "")
data class Assignment(val teacherId: Long, val classId: Long, val subjectId: Long)
class Lesson(val id: Long, val classId: Long, val subjectId: Long, var teacherId: Long, var date: LocalDate,
             var num: Int, var time: String, var room: String, var topic: String = "", var homework: String = "",
             var topicId: Long = 0, var revision: Long = 1, var scheduled: Boolean = true, var change: String = "")
class KtpTopic(val id: Long, var number: Int, var title: String, var hours: Int)
class KtpEvent(val action: String, val comment: String, val who: String, val at: String)
class KtpPlan(val id: Long, val classId: Long, val subjectId: Long, var teacherId: Long, var status: String,
              var revision: Long = 1, var version: Int = 1, var comment: String = "",
              val topics: MutableList<KtpTopic> = mutableListOf(), val events: MutableList<KtpEvent> = mutableListOf())
class Question(val id: Long, var kind: String, var text: String, var points: Int, var options: List<String>? = null,
               var right: List<Int>? = null, var pairs: List<List<String>>? = null, var answers: List<String>? = null)
class Task(val id: Long, var subjectId: Long, var authorId: Long, var title: String, var topic: String, var grade: String,
           var sample: Boolean = false, var variantGroup: String = "", var variantLabel: String = "",
           val questions: MutableList<Question> = mutableListOf())
class Issue(val id: Long, var taskId: Long, val classId: Long, val subjectId: Long, var teacherId: Long,
            var title: String, var topic: String, var opens: String, var closes: String, var minutes: Int = 0,
            var attempts: Int = 1, var shuffle: Boolean = true, var showAnswers: Boolean = false,
            var strictTime: Boolean = true, var oneByOne: Boolean = false, var created: String = "",
            var revoked: Boolean = false, var hidden: Boolean = false, var archived: Boolean = false,
            /** null: the whole class; else only these students. */
            var targets: Set<Long>? = null,
            var transferLessonId: Long = 0, var transferDate: String? = null,
            /** Students whose mark went to the journal, with the mark moved. */
            val moved: MutableMap<Long, String> = mutableMapOf())
class Submission(val id: Long, val issueId: Long, val studentId: Long, var attempt: Int, var started: LocalDateTime,
                 var finished: LocalDateTime?, var answers: JsonObject, var score: Double = 0.0, var maxScore: Double = 0.0,
                 var percent: Int = 0, var mark: String = "", var late: Boolean = false, var leaves: Int = 0,
                 var awaySeconds: Int = 0, val code: String = UUID.randomUUID().toString())
class News(val id: Long, var title: String, var body: String, var created: String, var authorId: Long, var pinned: Boolean)
class Material(val id: Long, var lessonId: Long, var title: String, var body: String, var created: String, var authorId: Long)
class LessonFile(val id: Long, val lessonId: Long, var name: String, val bytes: ByteArray, val contentType: String,
                 val created: String, val authorId: Long)
class HistoryRow(val id: Long, val ts: String, val who: String, val action: String, val detail: String, val pair: String)
class AppVersion(var version: String, var available: Boolean, var size: Long, var updated: String)
/** A stand-in AI or photo-check job (see AiStandIn.kt). */
class Job(val id: Long, val kind: String, val userId: Long, val started: LocalDateTime,
          val fields: MutableMap<String, Any?> = linkedMapOf(), var polls: Int = 0)

class SchoolState {
    var schoolName = ""
    val users = linkedMapOf<Long, User>()
    val periods = linkedMapOf<Long, Period>()
    val subjects = linkedMapOf<Long, Subject>()
    val classes = linkedMapOf<Long, SchoolClass>()
    val students = linkedMapOf<Long, Student>()
    val assignments = mutableListOf<Assignment>()
    val bells = mutableListOf<String>()
    val lessons = linkedMapOf<Long, Lesson>()
    /** (lesson id, student id) → "5", "5/4", "н"… */
    val marks = linkedMapOf<Pair<Long, Long>, String>()
    /** (student id, subject id, period id) → final mark. */
    val finals = linkedMapOf<Triple<Long, Long, Long>, String>()
    /** (lesson id, student id) → individual homework. */
    val individualHomework = linkedMapOf<Pair<Long, Long>, String>()
    val plans = linkedMapOf<Long, KtpPlan>()
    val tasks = linkedMapOf<Long, Task>()
    val issues = linkedMapOf<Long, Issue>()
    val submissions = linkedMapOf<Long, Submission>()
    val news = linkedMapOf<Long, News>()
    val materials = linkedMapOf<Long, Material>()
    val files = linkedMapOf<Long, LessonFile>()
    val history = mutableListOf<HistoryRow>()
    val jobs = linkedMapOf<Long, Job>()
    /** Photo checks, KTP imports, substitution reasons (MoreState.kt). */
    val more = MoreState()
    /** Admin changes, oldest first (AdminRoutes.kt). */
    val audit = mutableListOf<AuditRow>()
    /** Admin user id → permission keys; no entry means every permission (AdminRoutes.kt). */
    val adminPerms = linkedMapOf<Long, List<String>>()
    /** User id → time of the latest login. */
    val lastLogin = linkedMapOf<Long, String>()
    /** Submission id → when the learner left the app during the work (LearnerRoutes.kt). */
    val awaySince = linkedMapOf<Long, LocalDateTime>()
    var appVersion = AppVersion("", false, 0, "")
    var defaultTopic = ""
    /** token → user id */
    val tokens = linkedMapOf<String, Long>()
    /** op_id → the result sent for it, so a repeated op is answered as a duplicate. */
    val syncResults = linkedMapOf<String, Map<String, Any?>>()
    /** Offline (negative) lesson id → server lesson id, per user. */
    val localLessonIds = linkedMapOf<Pair<Long, Long>, Long>()

    private var nextId = 1000L
    fun newId(): Long = nextId++

    fun today(): LocalDate = LocalDate.now()
    fun now(): String = LocalDateTime.now().withNano(0).toString().replace('T', ' ')

    // ---- people and access ----
    fun userByToken(token: String): User? = tokens[token]?.let { users[it] }?.takeIf { it.active }
    fun issueToken(u: User): String = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = u.id }
    fun userName(id: Long): String = users[id]?.name.orEmpty()
    fun studentsOf(classId: Long): List<Student> = students.values.filter { it.classId == classId }.sortedBy { it.name }

    /** Class×subject pairs the user works with: the own assignments, or every pair for an admin. */
    fun pairsOf(u: User): List<Assignment> = when (u.role) {
        "admin" -> assignments.distinctBy { it.classId to it.subjectId }
        "teacher" -> assignments.filter { it.teacherId == u.id }
        else -> emptyList()
    }.sortedWith(compareBy({ classes[it.classId]?.name }, { subjects[it.subjectId]?.name }))

    fun canEdit(u: User, classId: Long, subjectId: Long): Boolean =
        u.role == "admin" || assignments.any { it.teacherId == u.id && it.classId == classId && it.subjectId == subjectId }

    fun pairKey(classId: Long, subjectId: Long) = "$classId-$subjectId"
    fun pairTitle(classId: Long, subjectId: Long) = "${classes[classId]?.name.orEmpty()} · ${subjects[subjectId]?.name.orEmpty()}"

    /** The pair key as the app sends it back; fails unless the user may edit that pair. */
    fun pairOf(u: User, key: String): Pair<Long, Long> {
        val c = key.substringBefore('-').toLongOrNull()
        val s = key.substringAfter('-', "").toLongOrNull()
        if (c == null || s == null || classes[c] == null || subjects[s] == null) fail("Класс и предмет не найдены")
        if (!canEdit(u, c, s)) fail("Нет доступа к этому журналу")
        return c to s
    }

    fun period(id: Long): Period = periods[id] ?: fail("Период не найден")
    fun currentPeriod(): Period? = periods.values.firstOrNull { today() in it } ?: periods.values.lastOrNull()
    fun periodOf(d: LocalDate): Period? = periods.values.firstOrNull { d in it }

    fun lessonsOf(classId: Long, subjectId: Long, p: Period?): List<Lesson> =
        lessons.values.filter { it.classId == classId && it.subjectId == subjectId && (p == null || it.date in p) }
            .sortedWith(compareBy({ it.date }, { it.num }))

    fun planOf(classId: Long, subjectId: Long): KtpPlan? =
        plans.values.filter { it.classId == classId && it.subjectId == subjectId }.maxByOrNull { it.version }

    fun log(u: User, classId: Long, subjectId: Long, action: String, detail: String) {
        history += HistoryRow(newId(), now(), u.name, action, detail, pairKey(classId, subjectId))
    }

    fun dateTitle(d: LocalDate): String =
        d.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.forLanguageTag("ru"))).replaceFirstChar { it.uppercase() }

    companion object {
        /** Reads the seed (see stubs/school.json); day numbers count from today. */
        fun load(text: String): SchoolState {
            val j = JsonParser.parseString(text).asJsonObject
            val s = SchoolState()
            val today = s.today()
            fun JsonObject.l(k: String, d: Long = 0) = get(k)?.takeIf { !it.isJsonNull }?.asLong ?: d
            fun JsonObject.i(k: String, d: Int = 0) = get(k)?.takeIf { !it.isJsonNull }?.asInt ?: d
            fun JsonObject.t(k: String, d: String = "") = get(k)?.takeIf { !it.isJsonNull }?.asString ?: d
            fun JsonObject.b(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asBoolean ?: false
            fun JsonObject.list(k: String): List<JsonObject> = get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject } ?: emptyList()
            fun JsonObject.strings(k: String): List<String>? = get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }
            fun day(n: Int) = today.plusDays(n.toLong())

            s.schoolName = j.t("school")
            s.defaultTopic = j.t("default_topic")
            j.getAsJsonObject("app_version")?.let {
                s.appVersion = AppVersion(it.t("version"), it.b("available"), it.l("size"), day(it.i("updated_day")).toString())
            }
            j.list("periods").forEach { s.periods[it.l("id")] = Period(it.l("id"), it.t("name"), day(it.i("from_day")), day(it.i("to_day"))) }
            j.list("subjects").forEach { s.subjects[it.l("id")] = Subject(it.l("id"), it.t("name")) }
            j.list("users").forEach {
                s.users[it.l("id")] = User(it.l("id"), it.t("login"), it.t("password"), it.t("name"), it.t("role"), true, it.l("student_id"))
            }
            j.list("classes").forEach { s.classes[it.l("id")] = SchoolClass(it.l("id"), it.t("name"), it.l("teacher_user_id")) }
            j.list("students").forEach { s.students[it.l("id")] = Student(it.l("id"), it.t("name"), it.l("class_id")) }
            j.list("assignments").forEach { s.assignments += Assignment(it.l("teacher"), it.l("class"), it.l("subject")) }
            j.strings("bells")?.let { s.bells += it }

            // Lessons of the weeks around today, from the weekly timetable.
            val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            val from = monday.minusWeeks(j.l("timetable_weeks_back", 2))
            val to = monday.plusWeeks(j.l("timetable_weeks_ahead", 1) + 1).minusDays(1)
            val slots = j.list("timetable")
            var d = from
            while (!d.isAfter(to)) {
                if (s.periodOf(d) != null) {
                    for (e in slots.filter { it.i("weekday") == d.dayOfWeek.value }.sortedBy { it.i("num") }) {
                        val c = e.l("class"); val sub = e.l("subject"); val num = e.i("num")
                        val teacher = s.assignments.firstOrNull { it.classId == c && it.subjectId == sub }?.teacherId ?: 0
                        val id = s.newId()
                        s.lessons[id] = Lesson(id, c, sub, teacher, d, num, s.bells.getOrElse(num - 1) { "" }, e.t("room"))
                    }
                }
                d = d.plusDays(1)
            }

            j.list("ktp").forEach { p ->
                val plan = KtpPlan(p.l("id"), p.l("class"), p.l("subject"), p.l("teacher"), p.t("status", "draft"))
                p.list("topics").forEachIndexed { n, t -> plan.topics += KtpTopic(s.newId(), n + 1, t.t("title"), t.i("hours", 1)) }
                if (plan.status != "draft") plan.events += KtpEvent("submit", "", s.userName(plan.teacherId), day(-40).toString())
                if (plan.status == "approved") plan.events += KtpEvent("approve", "", s.users.values.firstOrNull { it.role == "admin" }?.name.orEmpty(), day(-38).toString())
                s.plans[plan.id] = plan
            }
            // Past lessons: an approved plan's topics in order (one lesson per hour); otherwise the
            // default topic, except the latest past lesson of each pair, which stays without one.
            s.lessons.values.groupBy { it.classId to it.subjectId }.forEach { (pair, ls) ->
                val past = ls.filter { it.date.isBefore(today) }.sortedWith(compareBy({ it.date }, { it.num }))
                val plan = s.planOf(pair.first, pair.second)?.takeIf { it.status == "approved" }
                if (plan != null) {
                    val hours = plan.topics.flatMap { t -> List(t.hours) { t } }
                    past.forEachIndexed { i, l -> hours.getOrNull(i)?.let { l.topic = it.title; l.topicId = it.id; l.homework = "Повторить: ${it.title}" } }
                } else {
                    past.dropLast(1).forEach { it.topic = s.defaultTopic }
                }
            }
            fun pastLesson(studentId: Long, subjectId: Long, back: Int): Lesson? {
                val c = s.students[studentId]?.classId ?: return null
                return s.lessonsOf(c, subjectId, null).filter { it.date.isBefore(today) }.reversed().getOrNull(-back - 1)
            }
            j.list("marks").forEach { m ->
                pastLesson(m.l("student"), m.l("subject"), m.i("lesson", -1))?.let { s.marks[it.id to m.l("student")] = m.t("value") }
            }
            j.list("finals").forEach { s.finals[Triple(it.l("student"), it.l("subject"), it.l("period"))] = it.t("value") }
            j.list("tasks").forEach { t ->
                val task = Task(t.l("id"), t.l("subject"), t.l("author"), t.t("title"), t.t("topic"), t.t("grade"), t.b("sample"))
                t.list("questions").forEach { q ->
                    task.questions += Question(q.l("id"), q.t("kind", "one"), q.t("text"), q.i("points", 1), q.strings("options"),
                        q.get("right")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt },
                        q.get("pairs")?.takeIf { it.isJsonArray }?.asJsonArray?.map { p -> p.asJsonArray.map { it.asString } },
                        q.strings("answers"))
                }
                s.tasks[task.id] = task
            }
            j.list("issues").forEach { i ->
                val task = s.tasks[i.l("task")]
                s.issues[i.l("id")] = Issue(i.l("id"), i.l("task"), i.l("class"), i.l("subject"), i.l("teacher"),
                    task?.title.orEmpty(), task?.topic.orEmpty(), day(i.i("opens_day")).toString(), day(i.i("closes_day")).toString(),
                    i.i("minutes"), i.i("attempts", 1), created = day(i.i("opens_day")).toString())
            }
            j.list("submissions").forEach { x ->
                val date = day(x.i("day"))
                val sub = Submission(x.l("id"), x.l("issue"), x.l("student"), 1,
                    LocalDateTime.parse("${date}T${x.t("started", "10:00")}"), LocalDateTime.parse("${date}T${x.t("finished", "10:10")}"),
                    x.getAsJsonObject("answers") ?: JsonObject())
                s.submissions[sub.id] = sub
                s.grade(sub)
            }
            j.list("news").forEach { n ->
                s.news[n.l("id")] = News(n.l("id"), n.t("title"), n.t("body"), "${day(n.i("day"))} 09:00", n.l("author"), n.b("pinned"))
            }
            j.list("materials").forEach { m ->
                s.materials[m.l("id")] = Material(m.l("id"), m.l("lesson"), m.t("title"), m.t("body"), "${day(m.i("day"))} 12:00", m.l("author"))
            }
            return s
        }
    }

    // ---- works: grading ----

    /** Scores a submission's answers against its task and sets score, percent and mark. */
    fun grade(sub: Submission) {
        val issue = issues[sub.issueId] ?: return
        val task = tasks[issue.taskId] ?: return
        var got = 0.0
        var max = 0.0
        for (q in task.questions) {
            max += q.points
            got += check(q, sub.answers.get(q.id.toString())).first
        }
        sub.score = got
        sub.maxScore = max
        sub.percent = if (max > 0) Math.round(got * 100 / max).toInt() else 0
        sub.mark = markFor(sub.percent)
        sub.late = issue.closes.isNotBlank() && (sub.finished?.toLocalDate()?.toString() ?: "") > issue.closes
    }

    fun markFor(percent: Int): String = when {
        percent >= 85 -> "5"
        percent >= 65 -> "4"
        percent >= 45 -> "3"
        else -> "2"
    }

    /**
     * Points got for one answer and the answer as text. Answers: one/yesno an option index,
     * multiple/sequence a list of indexes, match a list of right-hand texts in the left order,
     * short_text/key_numbers a text.
     */
    fun check(q: Question, a: JsonElement?): Pair<Double, String> {
        if (a == null || a.isJsonNull) return 0.0 to ""
        fun ints(e: JsonElement): List<Int> = if (e.isJsonArray) e.asJsonArray.mapNotNull { it.asString.toDoubleOrNull()?.toInt() }
            else listOfNotNull(e.asString.toDoubleOrNull()?.toInt())
        fun texts(e: JsonElement): List<String> = if (e.isJsonArray) e.asJsonArray.map { it.asString } else listOf(e.asString)
        val opts = q.options.orEmpty()
        return when (q.kind) {
            "one", "yesno" -> {
                val i = ints(a).firstOrNull()
                (if (i != null && q.right.orEmpty().contains(i)) q.points.toDouble() else 0.0) to (i?.let { opts.getOrNull(it) } ?: "")
            }
            "multiple", "many" -> {
                val chosen = ints(a).toSet()
                val right = q.right.orEmpty().toSet()
                (if (chosen == right) q.points.toDouble() else 0.0) to chosen.sorted().mapNotNull { opts.getOrNull(it) }.joinToString(", ")
            }
            "sequence" -> {
                val order = ints(a)
                (if (order == opts.indices.toList()) q.points.toDouble() else 0.0) to order.mapNotNull { opts.getOrNull(it) }.joinToString(" → ")
            }
            "match" -> {
                val given = texts(a)
                val right = q.pairs.orEmpty().map { it.getOrElse(1) { "" } }
                (if (given == right) q.points.toDouble() else 0.0) to given.joinToString("; ")
            }
            else -> {
                val t = texts(a).joinToString(" ").trim()
                val norm = { x: String -> x.trim().lowercase().replace(" ", "") }
                (if (q.answers.orEmpty().any { norm(it) == norm(t) }) q.points.toDouble() else 0.0) to t
            }
        }
    }

    /** The right answer as text, for submission views. */
    fun rightText(q: Question): String {
        val opts = q.options.orEmpty()
        return when (q.kind) {
            "one", "yesno", "multiple", "many" -> q.right.orEmpty().mapNotNull { opts.getOrNull(it) }.joinToString(", ")
            "sequence" -> opts.joinToString(" → ")
            "match" -> q.pairs.orEmpty().joinToString("; ") { it.joinToString(" — ") }
            else -> q.answers.orEmpty().joinToString(" / ")
        }
    }

    /** Students a work is issued to. */
    fun targetsOf(i: Issue): List<Student> = studentsOf(i.classId).filter { i.targets == null || it.id in i.targets!! }

    /** The latest finished attempt of each student for a work. */
    fun bestOf(i: Issue): Map<Long, Submission> =
        submissions.values.filter { it.issueId == i.id && it.finished != null }
            .groupBy { it.studentId }.mapValues { (_, l) -> l.maxByOrNull { it.attempt }!! }

    fun issueState(i: Issue): String {
        val t = today().toString()
        return when {
            i.revoked -> "revoked"
            i.opens.isNotBlank() && i.opens > t -> "upcoming"
            i.closes.isNotBlank() && i.closes < t -> "finished"
            else -> "active"
        }
    }
}
