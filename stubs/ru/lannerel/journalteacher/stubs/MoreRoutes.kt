// Stand-in replacement for the school server: the More tab (my class, grade history, class
// rosters and diary logins, login change, materials, substitutions and the week timetable).
package ru.lannerel.journalteacher.stubs

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

const val CLASS_LIMIT = 60

private val ru = Locale.forLanguageTag("ru")

private fun freshPassword(): String = (1..8).map { "abcdefghjkmnpqrstuvwxyz23456789".random() }.joinToString("")

fun SchoolState.dateOf(text: String): LocalDate =
    if (text.isBlank()) today() else runCatching { LocalDate.parse(text.trim()) }.getOrElse { fail("Неверная дата") }

/** Classes whose roster the user keeps: every class for an admin, the homeroom class for a teacher. */
fun SchoolState.rosterClasses(u: User): List<SchoolClass> =
    classes.values.filter { u.role == "admin" || it.teacherUserId == u.id }.sortedBy { it.name }

fun SchoolState.rosterClass(u: User, id: Long): SchoolClass {
    val c = classes[id] ?: fail("Класс не найден")
    if (rosterClasses(u).none { it.id == c.id }) fail("Список этого класса ведёт его классный руководитель")
    return c
}

/** A learner's diary account (role student) or parent account (role parent). */
fun SchoolState.accountOf(studentId: Long, role: String): User? =
    users.values.firstOrNull { it.role == role && it.studentId == studentId }

fun SchoolState.studentRowDto(st: Student): Map<String, Any?> {
    val s = accountOf(st.id, "student")
    val p = accountOf(st.id, "parent")
    return linkedMapOf(
        "id" to st.id, "name" to st.name, "note" to st.note,
        "student_login" to s?.login, "student_user_id" to (s?.id ?: 0L),
        "parent_login" to p?.login, "parent_user_id" to (p?.id ?: 0L),
    )
}

/**
 * Creates the learner's account of [role] if missing (login s<id> / p<id>), or with [reset] gives it
 * a new password. Returns the login and the password issued now (null when none was issued).
 */
fun SchoolState.ensureAccount(st: Student, role: String, reset: Boolean): Pair<String, String?> {
    accountOf(st.id, role)?.let { u ->
        if (!reset) return u.login to null
        u.password = freshPassword()
        tokens.entries.removeIf { it.value == u.id }
        return u.login to u.password
    }
    val base = (if (role == "parent") "p" else "s") + st.id
    var login = base
    var n = 2
    while (users.values.any { it.login.equals(login, ignoreCase = true) }) login = "$base-${n++}"
    val name = if (role == "parent") "Родитель: ${st.name}" else st.name
    val u = User(newId(), login, freshPassword(), name, role, true, st.id)
    users[u.id] = u
    return u.login to u.password
}

/** Who teaches the lesson by the timetable (before any substitution). */
fun SchoolState.originalTeacher(l: Lesson): Long =
    assignments.firstOrNull { it.classId == l.classId && it.subjectId == l.subjectId }?.teacherId ?: l.teacherId

fun SchoolState.conducted(l: Lesson): Boolean =
    l.date.isBefore(today()) || l.date == today() && l.topic.isNotBlank() && l.change != "Отмена"

/** Teachers free at the lesson's time (no other lesson at that date and number), its subject's teachers first. */
fun SchoolState.changeCandidates(l: Lesson): List<User> {
    val busy = lessons.values.filter { it.id != l.id && it.date == l.date && it.num == l.num && it.change != "Отмена" }
        .map { it.teacherId }.toSet()
    return users.values.filter { it.role == "teacher" && it.active && it.id != l.teacherId && it.id !in busy }
        .sortedWith(compareBy({ u -> if (assignments.any { it.teacherId == u.id && it.subjectId == l.subjectId }) 0 else 1 }, { it.name }))
}

fun SchoolState.changeDto(l: Lesson): Map<String, Any?> = linkedMapOf(
    "id" to l.id, "num" to l.num, "time" to l.time,
    "class_name" to classes[l.classId]?.name.orEmpty(), "subject_name" to subjects[l.subjectId]?.name.orEmpty(),
    "room" to l.room, "teacher_name" to userName(l.teacherId), "original_teacher" to userName(originalTeacher(l)),
    "change" to l.change, "cancelled" to (l.change == "Отмена"), "reason" to more.changeReasons[l.id].orEmpty(),
    "conducted" to conducted(l),
    "candidates" to changeCandidates(l).map { linkedMapOf("id" to it.id, "name" to it.name) },
)

fun SchoolState.materialVisible(u: User, m: Material): Boolean {
    if (u.role == "admin" || m.authorId == u.id) return true
    val l = lessons[m.lessonId] ?: return false
    return if (u.staff) canEdit(u, l.classId, l.subjectId) else students[u.studentId]?.classId == l.classId
}

fun SchoolState.materialDto(m: Material): Map<String, Any?> {
    val l = lessons[m.lessonId]
    return linkedMapOf(
        "id" to m.id, "lesson_id" to m.lessonId, "title" to m.title, "body" to m.body, "created" to m.created,
        "author" to userName(m.authorId),
        "where" to (l?.let { "${pairTitle(it.classId, it.subjectId)}, урок ${it.date.format(DateTimeFormatter.ofPattern("d MMMM", ru))}" } ?: ""),
        "files" to if (l == null) emptyList() else files.values.filter { it.lessonId == l.id }
            .map { linkedMapOf("id" to it.id, "name" to it.name, "size" to it.bytes.size.toLong()) },
    )
}

val moreRoutes = routes {
    auth("myclass") {
        val s = state
        if (!user.staff) fail("Доступно только учителям")
        val mine = s.classes.values.filter { c ->
            user.role == "admin" || c.teacherUserId == user.id || s.assignments.any { it.teacherId == user.id && it.classId == c.id }
        }.sortedBy { it.name }
        if (mine.isEmpty()) fail("Вы не классный руководитель и не ведёте уроков ни в одном классе")
        val classId = long("class_id")
        val c = if (classId == 0L) mine.firstOrNull { it.teacherUserId == user.id } ?: mine.first()
            else mine.firstOrNull { it.id == classId } ?: fail("Нет доступа к этому классу")
        val p = if (long("period") == 0L) s.currentPeriod() ?: fail("Период не найден") else s.period(long("period"))
        val subs = s.assignments.filter { it.classId == c.id }.map { it.subjectId }.distinct()
            .mapNotNull { s.subjects[it] }.sortedBy { it.name }
        val studs = s.studentsOf(c.id)
        val table = linkedMapOf<String, Map<String, String>>()
        val absent = linkedMapOf<String, Int>()
        val overall = linkedMapOf<String, String>()
        for (st in studs) {
            val all = mutableListOf<String>()
            table[st.id.toString()] = subs.associate { sub ->
                val vals = s.lessonsOf(c.id, sub.id, p).mapNotNull { s.marks[it.id to st.id]?.takeIf { v -> v.isNotBlank() } }
                all += vals
                sub.id.toString() to fmt(average(vals))
            }
            absent[st.id.toString()] = all.flatMap { it.split('/') }.count { it.trim().lowercase() == "н" }
            overall[st.id.toString()] = fmt(average(all))
        }
        fun dto(x: SchoolClass) = linkedMapOf("id" to x.id, "name" to x.name, "homeroom" to (x.teacherUserId == user.id))
        ok(
            "classes" to mine.map { dto(it) }, "selected_class" to dto(c),
            "period" to periodDto(p), "periods" to s.periods.values.map { periodDto(it) },
            "subjects" to subs.map { linkedMapOf("id" to it.id, "name" to it.name, "short" to it.name.split(' ').joinToString(" ") { w -> if (w.length > 4) w.take(3) + "." else w }) },
            "students" to studs.map { linkedMapOf("id" to it.id, "name" to it.name, "note" to it.note) },
            "table" to table, "absent" to absent, "overall" to overall,
        )
    }

    auth("history") {
        val (c, sub) = state.pairOf(user, str("pair"))
        val key = state.pairKey(c, sub)
        ok("pair" to key, "rows" to state.history.filter { it.pair == key }.asReversed().map {
            linkedMapOf("id" to it.id, "ts" to it.ts, "who" to it.who, "action" to it.action, "detail" to it.detail)
        })
    }

    auth("students") {
        val s = state
        val mine = s.rosterClasses(user)
        if (mine.isEmpty()) fail("Списки классов ведут классные руководители и администрация")
        val c = if (long("class_id") == 0L) mine.first() else s.rosterClass(user, long("class_id"))
        ok(
            "class_id" to c.id, "class_name" to c.name,
            "classes" to mine.map { linkedMapOf("id" to it.id, "name" to it.name) },
            "students" to s.studentsOf(c.id).map { s.studentRowDto(it) },
            "can_edit" to true, "can_move" to (user.role == "admin"), "can_accounts" to true,
            "limit" to CLASS_LIMIT, "site" to baseUrl,
        )
    }

    auth("student/add") {
        val s = state
        val c = s.rosterClass(user, long("class_id"))
        val names = str("names").lines().map { it.trim().replace(Regex("\\s+"), " ") }.filter { it.isNotEmpty() }
        if (names.isEmpty()) fail("Введите ФИО учеников, по одному в строке")
        val have = s.studentsOf(c.id).map { it.name.lowercase() }.toMutableSet()
        val fresh = names.filter { have.add(it.lowercase()) }
        if (s.studentsOf(c.id).size + fresh.size > CLASS_LIMIT) fail("В классе может быть не больше $CLASS_LIMIT учеников")
        fresh.forEach { val st = Student(s.newId(), it, c.id); s.students[st.id] = st }
        ok("added" to fresh.size)
    }

    auth("student/save") {
        val s = state
        val st = s.students[long("student_id")] ?: fail("Ученик не найден")
        s.rosterClass(user, st.classId)
        val name = str("full_name").trim().replace(Regex("\\s+"), " ")
        if (name.isEmpty()) fail("Введите ФИО ученика")
        val target = long("class_id").takeIf { it != 0L } ?: st.classId
        if (target != st.classId) {
            if (user.role != "admin") fail("Переводить учеников в другой класс может только администратор")
            if (s.classes[target] == null) fail("Класс не найден")
            if (s.studentsOf(target).size >= CLASS_LIMIT) fail("В классе может быть не больше $CLASS_LIMIT учеников")
            st.classId = target
        }
        st.name = name
        st.note = str("note").trim()
        s.accountOf(st.id, "student")?.name = name
        s.accountOf(st.id, "parent")?.name = "Родитель: $name"
        ok()
    }

    auth("student/delete") {
        val s = state
        val st = s.students[long("student_id")] ?: fail("Ученик не найден")
        s.rosterClass(user, st.classId)
        s.students.remove(st.id)
        s.marks.keys.removeIf { it.second == st.id }
        s.finals.keys.removeIf { it.first == st.id }
        s.individualHomework.keys.removeIf { it.second == st.id }
        val accounts = s.users.values.filter { it.studentId == st.id && it.role in setOf("student", "parent") }.map { it.id }.toSet()
        s.tokens.entries.removeIf { it.value in accounts }
        accounts.forEach { s.users.remove(it) }
        ok()
    }

    auth("accounts/generate") {
        val s = state
        val c = s.rosterClass(user, long("class_id"))
        val reset = bool("reset")
        val rows = s.studentsOf(c.id).map { st ->
            val (sl, sp) = s.ensureAccount(st, "student", reset)
            val (pl, pp) = s.ensureAccount(st, "parent", reset)
            linkedMapOf("name" to st.name, "s_login" to sl, "s_password" to sp, "p_login" to pl, "p_password" to pp)
        }
        ok("class_name" to c.name, "rows" to rows, "site" to baseUrl)
    }

    auth("account/password") {
        val s = state
        val u = s.users[long("user_id")] ?: fail("Пользователь не найден")
        val homeroom = u.role in setOf("student", "parent") &&
            s.students[u.studentId]?.let { s.classes[it.classId]?.teacherUserId } == user.id
        if (user.role != "admin" && u.id != user.id && !homeroom) fail("Нет доступа к этой учётной записи")
        u.password = freshPassword()
        s.tokens.entries.removeIf { it.value == u.id }
        ok("user_id" to u.id, "name" to u.name, "login" to u.login, "password" to u.password, "role" to u.role, "site" to baseUrl)
    }

    auth("login/change") {
        val login = str("login").trim()
        if (str("password") != user.password) fail("Пароль указан неверно")
        if (!Regex("[A-Za-z0-9._-]{3,32}").matches(login)) fail("Логин: от 3 до 32 латинских букв, цифр, точек, дефисов или подчёркиваний")
        if (state.users.values.any { it.id != user.id && it.login.equals(login, ignoreCase = true) }) fail("Такой логин уже занят")
        user.login = login
        ok("login" to login)
    }

    auth("materials") {
        ok("materials" to state.materials.values.filter { state.materialVisible(user, it) }
            .sortedByDescending { it.id }.map { state.materialDto(it) })
    }

    auth("material/save") {
        if (!user.staff) fail("Материалы добавляют учителя")
        val title = str("title").trim()
        if (title.isEmpty()) fail("Введите название материала")
        val lessonId = long("lesson_id")
        if (lessonId != 0L) state.editableLesson(user, lessonId)
        val m = Material(state.newId(), lessonId, title, str("body").trim(), state.now(), user.id)
        state.materials[m.id] = m
        ok("material_id" to m.id)
    }

    auth("material/delete") {
        val m = state.materials[long("material_id")] ?: fail("Материал не найден")
        if (m.authorId != user.id && user.role != "admin") fail("Удалить можно только свой материал")
        state.materials.remove(m.id)
        ok()
    }

    auth("changes") {
        val s = state
        if (!user.staff) fail("Замены доступны только учителям")
        val date = s.dateOf(str("date"))
        val ls = s.lessons.values.filter {
            it.date == date && (user.role == "admin" || it.teacherId == user.id || s.originalTeacher(it) == user.id)
        }.sortedWith(compareBy({ it.num }, { s.classes[it.classId]?.name }))
        ok(
            "date" to date.toString(), "title" to s.dateTitle(date),
            "published" to ls.any { it.change.isNotBlank() },
            "lessons" to ls.map { s.changeDto(it) },
        )
    }

    auth("change") {
        val s = state
        if (!user.staff) fail("Замены доступны только учителям")
        val l = s.lesson(long("entry_id"))
        if (str("date").isNotBlank() && str("date").trim() != l.date.toString()) fail("Урок не в этот день — обновите список замен")
        val orig = s.originalTeacher(l)
        if (user.role != "admin" && user.id != l.teacherId && user.id != orig) fail("Это не ваш урок")
        if (s.conducted(l)) fail("Урок уже проведён — изменить нельзя")
        val reason = str("reason").trim()
        val kind = str("kind").trim()
        val detail = when (kind) {
            "cancel" -> {
                l.teacherId = orig
                l.change = "Отмена"
                "Урок отменён"
            }
            "replace", "substitute" -> {
                val t = s.users[long("teacher_id")]?.takeIf { it.role == "teacher" } ?: fail("Выберите учителя")
                if (t.id == l.teacherId) fail("${t.name} и так ведёт этот урок")
                if (s.changeCandidates(l).none { it.id == t.id }) fail("${t.name} в это время ведёт другой урок")
                l.teacherId = t.id
                l.change = if (t.id == orig) "" else "Замена"
                "Замена: ведёт ${t.name}"
            }
            "dispute", "restore", "reset", "revert", "undo" -> {
                if (l.change.isBlank() && l.teacherId == orig) fail("Урок и так идёт по расписанию")
                l.teacherId = orig
                l.change = ""
                "Как по расписанию: ведёт ${s.userName(orig)}"
            }
            else -> fail("Неизвестное действие: $kind")
        }
        if (l.change.isEmpty()) s.more.changeReasons.remove(l.id) else s.more.changeReasons[l.id] = reason
        l.revision++
        s.log(user, l.classId, l.subjectId, "Расписание", "Урок ${l.date}, ${l.num}-й: $detail" + if (reason.isNotEmpty()) " ($reason)" else "")
        ok()
    }

    auth("timetable") {
        val s = state
        val date = s.dateOf(str("date"))
        val monday = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val sunday = monday.plusDays(6)
        var classId = long("class_id")
        var teacherId = if (classId > 0) 0L else long("teacher_id")
        if (classId > 0 && s.classes[classId] == null) fail("Класс не найден")
        if (teacherId > 0 && s.users[teacherId]?.staff != true) fail("Учитель не найден")
        if (classId == 0L && teacherId == 0L) {
            // No choice made: a learner sees the own class, a teacher or admin the own lessons.
            if (user.staff) teacherId = user.id
            else classId = s.students[user.studentId]?.classId ?: fail("Ученик не найден")
        }
        val week = s.lessons.values.filter { !it.date.isBefore(monday) && !it.date.isAfter(sunday) }.filter {
            if (classId > 0) it.classId == classId else it.teacherId == teacherId || s.originalTeacher(it) == teacherId
        }
        val days = (0L..6L).map { monday.plusDays(it) }.map { d ->
            linkedMapOf(
                "date" to d.toString(), "title" to s.dateTitle(d),
                "short" to d.format(DateTimeFormatter.ofPattern("EE", ru)).replaceFirstChar { it.uppercase() },
                "holiday" to (s.periodOf(d) == null), "today" to (d == s.today()),
                "lessons" to week.filter { it.date == d }.sortedBy { it.num }.map { l ->
                    linkedMapOf(
                        "num" to l.num, "time" to l.time,
                        "subject_name" to s.subjects[l.subjectId]?.name.orEmpty(), "class_name" to s.classes[l.classId]?.name.orEmpty(),
                        "teacher_name" to s.userName(l.teacherId), "room" to l.room, "change" to l.change,
                        "cancelled" to (l.change == "Отмена"), "mine" to (l.teacherId == user.id),
                    )
                },
            )
        }
        val fmtDay = DateTimeFormatter.ofPattern("d MMMM", ru)
        ok(
            "week" to "${monday.format(fmtDay)} – ${sunday.format(fmtDay)} ${sunday.year}",
            "title" to if (classId > 0) "Класс ${s.classes[classId]?.name.orEmpty()}" else s.userName(teacherId),
            "published" to week.isNotEmpty(),
            "class_id" to classId, "teacher_id" to teacherId,
            "bells" to s.bells.mapIndexed { i, b ->
                linkedMapOf("num" to i + 1, "start" to b.substringBefore('–').trim(), "end" to b.substringAfter('–', "").trim())
            },
            "days" to days,
            "options" to linkedMapOf(
                "classes" to s.classes.values.sortedBy { it.name }.map { linkedMapOf("id" to it.id, "name" to it.name) },
                "teachers" to s.users.values.filter { it.role == "teacher" && it.active }.sortedBy { it.name }
                    .map { linkedMapOf("id" to it.id, "name" to it.name) },
            ),
        )
    }
}
