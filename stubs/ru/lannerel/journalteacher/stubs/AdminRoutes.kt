// Stand-in replacement for the school server: administration (users, classes, teachers, admins,
// assignments, subjects, periods, news) and the audit log every admin change is written to.
package ru.lannerel.journalteacher.stubs

import java.time.LocalDate

class AuditRow(val id: Long, val ts: String, val who: String, val ip: String, val action: String, val detail: String)

/** Admin permission catalogue (admin/admins); the app's dashboard reads school, people and journal. */
val adminPermissions = linkedMapOf(
    "school" to "Классы, предметы и учебный год",
    "people" to "Учителя, пользователи и пароли",
    "journal" to "Журналы и назначения",
    "news" to "Новости",
    "audit" to "Журнал событий",
    "admins" to "Администраторы",
)

/** An admin's permission keys: those given at admin/admin/add, else all of them. */
fun SchoolState.permsOf(u: User): List<String> =
    if (u.role != "admin") emptyList() else adminPerms[u.id] ?: adminPermissions.keys.toList()

fun SchoolState.permsText(u: User): String = when {
    u.role != "admin" -> ""
    adminPerms[u.id] == null -> "Все права"
    else -> permsOf(u).mapNotNull { adminPermissions[it] }.joinToString(", ")
}

/** The caller, who must be an admin holding [perm]. */
fun Call.admin(perm: String? = null): User {
    if (user.role != "admin") fail("Нужны права администратора")
    if (perm != null && perm !in state.permsOf(user)) fail("Нет права «${adminPermissions[perm]}»")
    return user
}

fun Call.audit(action: String, detail: String) {
    state.audit += AuditRow(state.newId(), state.now(), user.name, ip, action, detail)
}

fun newPassword(): String = (1..8).map { "abcdefghjkmnpqrstuvwxyz23456789".random() }.joinToString("")

/** Ends every session of the user: the next request needs a new login. */
fun SchoolState.endSessions(userId: Long) = tokens.entries.removeIf { it.value == userId }

fun SchoolState.homeroomOf(userId: Long): SchoolClass? = classes.values.firstOrNull { it.teacherUserId == userId }

fun SchoolState.teacherOrNone(id: Long): Long {
    if (id != 0L && users[id]?.role != "teacher") fail("Классный руководитель должен быть учителем")
    return id
}

fun Call.issued(u: User, password: String) = ok(
    "user_id" to u.id, "name" to u.name, "login" to u.login, "password" to password, "role" to u.role, "site" to baseUrl,
)

fun Call.setPassword(u: User, password: String) {
    u.password = password
    state.endSessions(u.id)
    audit("Пароль", "${u.name} (${u.login}): новый пароль")
}

fun SchoolState.userOf(id: Long, role: String? = null): User {
    val u = users[id] ?: fail("Пользователь не найден")
    if (role != null && u.role != role) fail("Пользователь не найден")
    return u
}

fun idName(id: Long, name: String) = linkedMapOf("id" to id, "name" to name)

val adminRoutes = routes {
    auth("admin/dashboard") {
        val s = state
        admin()
        ok("dashboard" to linkedMapOf(
            "perms" to s.permsOf(user),
            "counts" to linkedMapOf(
                "classes" to s.classes.size, "students" to s.students.size, "subjects" to s.subjects.size,
                "teachers" to s.users.values.count { it.role == "teacher" }, "admins" to s.users.values.count { it.role == "admin" },
                "student_accounts" to s.users.values.count { it.role == "student" }, "parent_accounts" to s.users.values.count { it.role == "parent" },
                "lessons" to s.lessons.size, "marks" to s.marks.values.count { it.isNotBlank() },
            ),
            "period" to s.currentPeriod()?.let { periodDto(it) },
            "classes" to s.classes.values.sortedBy { it.name }.map { c ->
                linkedMapOf("id" to c.id, "name" to c.name, "teacher" to s.userName(c.teacherUserId),
                    "students" to s.studentsOf(c.id).size, "lessons" to s.lessons.values.count { it.classId == c.id })
            },
            "audit" to s.audit.takeLast(10).reversed().map {
                linkedMapOf("id" to it.id, "ts" to it.ts, "who" to it.who, "action" to it.action, "detail" to it.detail)
            },
        ))
    }

    auth("admin/users") {
        val s = state
        admin("people")
        val role = str("role", "all").ifBlank { "all" }
        val order = listOf("admin", "teacher", "student", "parent")
        ok("users" to s.users.values.filter { role == "all" || it.role == role }
            .sortedWith(compareBy({ order.indexOf(it.role).let { i -> if (i < 0) order.size else i } }, { it.name }))
            .map { u ->
                val st = s.students[u.studentId]
                linkedMapOf(
                    "id" to u.id, "login" to u.login, "name" to u.name, "role" to u.role, "active" to u.active,
                    "last_login" to s.lastLogin[u.id].orEmpty(), "student_id" to u.studentId, "student_name" to st?.name.orEmpty(),
                    "class_name" to st?.let { s.classes[it.classId]?.name }.orEmpty(),
                    "can_students" to (u.role == "teacher" && s.homeroomOf(u.id) != null), "perms" to s.permsText(u),
                )
            })
    }

    auth("admin/classes") {
        val s = state
        admin("school")
        ok(
            "classes" to s.classes.values.sortedBy { it.name }.map { c ->
                linkedMapOf("id" to c.id, "name" to c.name, "teacher_user_id" to c.teacherUserId,
                    "students" to s.studentsOf(c.id).size, "lessons" to s.lessons.values.count { it.classId == c.id })
            },
            "teachers" to s.users.values.filter { it.role == "teacher" && it.active }.sortedBy { it.name }.map { idName(it.id, it.name) },
        )
    }

    auth("admin/user/state") {
        admin("people")
        val u = state.userOf(long("user_id"))
        val active = bool("active")
        if (u.id == user.id && !active) fail("Нельзя отключить свою учётную запись")
        u.active = active
        if (!active) state.endSessions(u.id)
        audit("Пользователь", "${u.name} (${u.login}): ${if (active) "включён" else "отключён"}")
        ok()
    }

    auth("admin/user/password") {
        admin("people")
        val u = state.userOf(long("user_id"))
        val password = str("password")
        if (password.length < 4) fail("Пароль слишком короткий (нужно не меньше 4 символов)")
        setPassword(u, password)
        ok()
    }

    auth("admin/class/add") {
        val s = state
        admin("school")
        val name = str("name").trim().ifBlank { fail("Введите название класса") }
        if (s.classes.values.any { it.name.equals(name, ignoreCase = true) }) fail("Класс $name уже есть")
        val c = SchoolClass(s.newId(), name, s.teacherOrNone(long("teacher_user_id")))
        s.classes[c.id] = c
        audit("Класс", "Создан класс $name" + if (c.teacherUserId != 0L) ", руководитель ${s.userName(c.teacherUserId)}" else "")
        ok("class_id" to c.id)
    }

    auth("admin/class/save") {
        val s = state
        admin("school")
        val c = s.classes[long("class_id")] ?: fail("Класс не найден")
        val name = str("name").trim().ifBlank { fail("Введите название класса") }
        if (s.classes.values.any { it.id != c.id && it.name.equals(name, ignoreCase = true) }) fail("Класс $name уже есть")
        val teacher = s.teacherOrNone(long("teacher_user_id"))
        audit("Класс", "${c.name} → $name, руководитель: ${s.userName(teacher).ifBlank { "нет" }}")
        c.name = name
        c.teacherUserId = teacher
        ok()
    }

    // admin/{what} of the app (FullApi.adminOk): class/delete.
    auth("admin/class/delete") {
        val s = state
        admin("school")
        val c = s.classes[long("class_id")] ?: fail("Класс не найден")
        if (s.studentsOf(c.id).isNotEmpty()) fail("В классе ${c.name} есть ученики — сначала переведите или удалите их")
        val ls = s.lessons.values.filter { it.classId == c.id }.map { it.id }.toSet()
        ls.forEach { s.lessons.remove(it) }
        s.marks.keys.removeIf { it.first in ls }
        s.assignments.removeIf { it.classId == c.id }
        s.classes.remove(c.id)
        audit("Класс", "Удалён класс ${c.name}")
        ok()
    }

    auth("admin/teachers") {
        val s = state
        admin("people")
        ok(
            "teachers" to s.users.values.filter { it.role == "teacher" }.sortedBy { it.name }.map { u ->
                val home = s.homeroomOf(u.id)
                linkedMapOf(
                    "id" to u.id, "name" to u.name, "login" to u.login, "can_students" to (home != null),
                    "homeroom_id" to (home?.id ?: 0L), "homeroom_name" to home?.name, "last_login" to s.lastLogin[u.id],
                    "assignments" to s.assignments.withIndex().filter { it.value.teacherId == u.id }.map { (n, a) ->
                        linkedMapOf("id" to n + 1L, "class_id" to a.classId, "subject_id" to a.subjectId,
                            "class_name" to s.classes[a.classId]?.name.orEmpty(), "subject_name" to s.subjects[a.subjectId]?.name.orEmpty())
                    },
                )
            },
            "classes" to s.classes.values.sortedBy { it.name }.map { idName(it.id, it.name) },
            "subjects" to s.subjects.values.sortedBy { it.name }.map { idName(it.id, it.name) },
            "site" to baseUrl,
        )
    }

    auth("admin/teacher/add") {
        val s = state
        admin("people")
        val name = str("name").trim().ifBlank { fail("Введите ФИО учителя") }
        val login = generateSequence(2) { it + 1 }.map { "teacher$it" }.first { l -> s.users.values.none { it.login.equals(l, ignoreCase = true) } }
        val password = newPassword()
        val u = User(s.newId(), login, password, name, "teacher")
        s.users[u.id] = u
        audit("Учитель", "Добавлен учитель $name ($login)")
        issued(u, password)
    }

    auth("admin/teacher/password") {
        admin("people")
        val u = state.userOf(long("user_id"), "teacher")
        val password = newPassword()
        setPassword(u, password)
        issued(u, password)
    }

    auth("admin/admins") {
        val s = state
        admin("admins")
        ok(
            "me" to user.id,
            "perms" to adminPermissions.map { (k, v) -> linkedMapOf("key" to k, "label" to v) },
            "admins" to s.users.values.filter { it.role == "admin" }.sortedBy { it.name }.map {
                linkedMapOf("id" to it.id, "name" to it.name, "login" to it.login, "perms" to s.permsText(it))
            },
            "school_name" to s.schoolName,
        )
    }

    auth("admin/admin/add") {
        val s = state
        admin("admins")
        val name = str("name").trim().ifBlank { fail("Введите ФИО администратора") }
        val login = str("login").trim().ifBlank { fail("Введите логин") }
        if (s.users.values.any { it.login.equals(login, ignoreCase = true) }) fail("Логин $login уже занят")
        val all = bool("all")
        val perms = array("perms").map { it.asString }.distinct()
        perms.firstOrNull { it !in adminPermissions }?.let { fail("Неизвестное право: $it") }
        if (!all && perms.isEmpty()) fail("Отметьте хотя бы одно право")
        val password = newPassword()
        val u = User(s.newId(), login, password, name, "admin")
        s.users[u.id] = u
        if (!all) s.adminPerms[u.id] = perms
        audit("Администратор", "Добавлен администратор $name ($login): ${s.permsText(u)}")
        issued(u, password)
    }

    auth("admin/admin/password") {
        admin("admins")
        val u = state.userOf(long("user_id"), "admin")
        val password = newPassword()
        setPassword(u, password)
        issued(u, password)
    }

    auth("admin/assign/add") {
        val s = state
        admin("journal")
        val u = s.userOf(long("user_id"), "teacher")
        val classIds = array("class_ids").map { it.asString.toDouble().toLong() }
        val subjectIds = array("subject_ids").map { it.asString.toDouble().toLong() }
        if (classIds.isEmpty() || subjectIds.isEmpty()) fail("Выберите классы и предметы")
        classIds.firstOrNull { it !in s.classes }?.let { fail("Класс $it не найден") }
        subjectIds.firstOrNull { it !in s.subjects }?.let { fail("Предмет $it не найден") }
        var added = 0
        for (c in classIds.distinct()) for (sub in subjectIds.distinct()) {
            val a = Assignment(u.id, c, sub)
            if (a in s.assignments) continue
            s.assignments += a
            added++
            audit("Назначение", "${u.name}: ${s.pairTitle(c, sub)}")
        }
        ok("added" to added)
    }

    auth("admin/audit") {
        val s = state
        admin("audit")
        val q = str("q").trim().lowercase()
        val action = str("action").trim()
        val size = 20
        val rows = s.audit.reversed().filter {
            (action.isEmpty() || action == "all" || it.action == action) &&
                (q.isEmpty() || listOf(it.who, it.action, it.detail, it.ip).any { f -> q in f.lowercase() })
        }
        val pages = maxOf(1, (rows.size + size - 1) / size)
        val page = int("page", 1).coerceIn(1, pages)
        ok(
            "total" to rows.size, "page" to page, "pages" to pages,
            "actions" to s.audit.map { it.action }.distinct().sorted(),
            "rows" to rows.drop((page - 1) * size).take(size).map {
                linkedMapOf("id" to it.id, "ts" to it.ts, "who" to it.who, "ip" to it.ip, "action" to it.action, "detail" to it.detail)
            },
        )
    }

    auth("admin/subjects") {
        val s = state
        admin("school")
        ok("subjects" to s.subjects.values.sortedBy { it.name }.map { sub ->
            linkedMapOf("id" to sub.id, "name" to sub.name, "assignments" to s.assignments.count { it.subjectId == sub.id },
                "lessons" to s.lessons.values.count { it.subjectId == sub.id })
        })
    }

    auth("admin/subject/save") {
        val s = state
        admin("school")
        val id = long("subject_id")
        val name = str("name").trim().ifBlank { fail("Введите название предмета") }
        if (s.subjects.values.any { it.id != id && it.name.equals(name, ignoreCase = true) }) fail("Предмет «$name» уже есть")
        val sub = if (id == 0L) Subject(s.newId(), name).also { s.subjects[it.id] = it } else s.subjects[id] ?: fail("Предмет не найден")
        audit("Предмет", if (id == 0L) "Добавлен предмет «$name»" else "«${sub.name}» → «$name»")
        sub.name = name
        ok("subject_id" to sub.id, "period_id" to 0L)
    }

    auth("admin/periods") {
        val s = state
        admin("school")
        val cur = s.currentPeriod()
        val years = s.periods.values.flatMap { listOf(it.start.year, it.finish.year) }
        ok(
            "periods" to s.periods.values.sortedBy { it.start }.map { p ->
                linkedMapOf("id" to p.id, "name" to p.name, "start" to p.start.toString(), "finish" to p.finish.toString(),
                    "lessons" to s.lessons.values.count { it.date in p }, "current" to (p === cur))
            },
            "year" to if (years.isEmpty()) "" else if (years.min() == years.max()) "${years.min()}" else "${years.min()}/${years.max()}",
        )
    }

    auth("admin/period/save") {
        val s = state
        admin("school")
        val id = long("period_id")
        val name = str("name").trim().ifBlank { fail("Введите название периода") }
        val start = runCatching { LocalDate.parse(str("start").trim()) }.getOrNull() ?: fail("Дата начала — в виде ГГГГ-ММ-ДД")
        val finish = runCatching { LocalDate.parse(str("finish").trim()) }.getOrNull() ?: fail("Дата окончания — в виде ГГГГ-ММ-ДД")
        if (finish.isBefore(start)) fail("Период кончается раньше, чем начинается")
        s.periods.values.firstOrNull { it.id != id && !it.finish.isBefore(start) && !it.start.isAfter(finish) }
            ?.let { fail("Период пересекается с «${it.name}»") }
        val p = if (id == 0L) Period(s.newId(), name, start, finish).also { s.periods[it.id] = it } else s.periods[id] ?: fail("Период не найден")
        p.name = name
        p.start = start
        p.finish = finish
        audit("Период", "${if (id == 0L) "Добавлен" else "Изменён"} период «$name»: $start — $finish")
        ok("subject_id" to 0L, "period_id" to p.id)
    }

    auth("news/add") {
        val s = state
        admin("news")
        val title = str("title").trim().ifBlank { fail("Введите заголовок") }
        val n = News(s.newId(), title, str("body").trim(), s.now(), user.id, bool("pinned"))
        s.news[n.id] = n
        audit("Новость", "Опубликована новость «$title»")
        ok()
    }

    auth("news/delete") {
        val s = state
        val n = s.news[long("news_id")] ?: fail("Новость не найдена")
        if (n.authorId != user.id) admin("news")
        s.news.remove(n.id)
        audit("Новость", "Удалена новость «${n.title}»")
        ok()
    }
}
