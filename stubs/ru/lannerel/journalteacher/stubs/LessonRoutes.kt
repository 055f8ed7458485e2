// Stand-in replacement for the school server: lesson topic/homework, the lesson card, KTP
// topics, individual homework and lesson files.
package ru.lannerel.journalteacher.stubs

fun SchoolState.lesson(id: Long): Lesson = lessons[id] ?: fail("Урок не найден")

fun SchoolState.editableLesson(u: User, id: Long): Lesson {
    val l = lesson(id)
    if (!canEdit(u, l.classId, l.subjectId)) fail("Урок ведёт другой учитель — изменить его нельзя")
    return l
}

fun SchoolState.lessonCard(l: Lesson, u: User): Map<String, Any?> {
    val plan = planOf(l.classId, l.subjectId)
    val pairLessons = lessonsOf(l.classId, l.subjectId, null).filter { it.topicId != 0L }
    val allocated = pairLessons.groupingBy { it.topicId }.eachCount()
    val completed = pairLessons.filter { !it.date.isAfter(today()) }.groupingBy { it.topicId }.eachCount()
    val studs = studentsOf(l.classId)
    val cells = studs.map { marks[l.id to it.id].orEmpty() }
    val editable = canEdit(u, l.classId, l.subjectId)
    val status = lessonStatus(l)
    return linkedMapOf(
        "id" to l.id, "date" to l.date.toString(), "date_title" to dateTitle(l.date),
        "pair" to pairKey(l.classId, l.subjectId),
        "class_name" to classes[l.classId]?.name.orEmpty(), "subject_name" to subjects[l.subjectId]?.name.orEmpty(),
        "teacher_name" to userName(l.teacherId),
        "topic" to l.topic, "homework" to l.homework,
        "linked" to plan?.topics?.firstOrNull { it.id == l.topicId }?.let { topicRef(it) },
        "topics" to plan?.topics.orEmpty().sortedBy { it.number }.map {
            linkedMapOf("id" to it.id, "number" to it.number, "title" to it.title, "hours" to it.hours,
                "allocated" to (allocated[it.id] ?: 0), "completed" to (completed[it.id] ?: 0))
        },
        "plan_title" to (plan?.let { "КТП: ${pairTitle(it.classId, it.subjectId)}, редакция ${it.version}" } ?: ""),
        "pupils" to studs.size,
        "marked" to cells.count { c -> c.split('/').any { it.trim().toIntOrNull() != null } },
        "absent" to cells.count { c -> c.split('/').any { it.trim().lowercase() == "н" } },
        "readonly_reason" to if (editable) "" else "Урок ведёт другой учитель",
        "edit_days" to 14,
        "num" to l.num, "time" to l.time, "room" to l.room, "change" to l.change,
        "state" to status, "status" to status, "status_label" to statusLabel(status),
        "editable" to editable, "revision" to l.revision, "suggestion" to suggestion(l),
        "files" to files.values.count { it.lessonId == l.id },
    )
}

fun SchoolState.ktpPlan(u: User, id: Long): KtpPlan {
    val p = plans[id] ?: fail("КТП не найден")
    if (u.role != "admin" && p.teacherId != u.id) fail("Это чужой КТП")
    return p
}

fun sizeText(n: Long): String = when {
    n >= 1024 * 1024 -> String.format(java.util.Locale.ROOT, "%.1f МБ", n / 1048576.0)
    n >= 1024 -> "${n / 1024} КБ"
    else -> "$n Б"
}

const val FILE_LIMIT = 12
const val FILE_MAX_MB = 15

val lessonRoutes = routes {
    auth("lesson/save") {
        val l = state.editableLesson(user, long("lesson_id"))
        if (has("topic")) l.topic = str("topic").trim()
        if (has("homework")) l.homework = str("homework").trim()
        if (l.topicId != 0L && state.planOf(l.classId, l.subjectId)?.topics?.any { it.id == l.topicId && it.title == l.topic } != true) l.topicId = 0
        l.revision++
        state.log(user, l.classId, l.subjectId, "Урок изменён", "${l.date}: ${l.topic}")
        ok("lesson" to linkedMapOf("id" to l.id, "topic" to l.topic, "homework" to l.homework))
    }

    auth("lesson/card") {
        ok("lesson" to state.lessonCard(state.lesson(long("lesson_id")), user))
    }

    auth("lesson/update") {
        val l = state.editableLesson(user, long("lesson_id"))
        if (has("revision") && long("revision") > 0 && long("revision") != l.revision) {
            fail("Урок уже изменили на другом устройстве. Обновите карточку урока.")
        }
        val topicId = long("topic_id")
        if (topicId > 0) {
            val t = state.planOf(l.classId, l.subjectId)?.topics?.firstOrNull { it.id == topicId }
                ?: fail("Тема не найдена в КТП этого класса")
            l.topic = t.title
            l.topicId = t.id
        } else if (has("topic")) {
            l.topic = str("topic").trim()
            if (state.planOf(l.classId, l.subjectId)?.topics?.any { it.id == l.topicId && it.title == l.topic } != true) l.topicId = 0
        }
        if (has("homework")) l.homework = str("homework").trim()
        l.revision++
        state.log(user, l.classId, l.subjectId, "Урок изменён", "${l.date}: ${l.topic}")
        ok("lesson" to state.lessonCard(l, user))
    }

    auth("ktp/topic") {
        val plan = state.ktpPlan(user, long("plan_id"))
        if (plan.status !in setOf("draft", "returned")) fail("КТП на проверке или утверждён — создайте новую редакцию, чтобы менять темы")
        if (long("revision") != plan.revision) fail("КТП уже изменили. Обновите план.")
        val action = str("action")
        val hours = int("hours", 1)
        val title = if (has("title")) str("title").trim() else null
        val number = int("number")
        val topics = plan.topics.sortedBy { it.number }.toMutableList()
        when (action) {
            "add" -> {
                if (title.isNullOrBlank()) fail("Введите название темы")
                if (hours < 1) fail("Часов должно быть не меньше одного")
                val t = KtpTopic(state.newId(), 0, title, hours)
                if (number in 1..topics.size) topics.add(number - 1, t) else topics.add(t)
            }
            "edit", "save", "update" -> {
                val t = topics.firstOrNull { it.id == long("topic_id") } ?: fail("Тема не найдена")
                if (title != null) {
                    if (title.isBlank()) fail("Введите название темы")
                    t.title = title
                }
                if (hours < 1) fail("Часов должно быть не меньше одного")
                t.hours = hours
                if (number in 1..topics.size) { topics.remove(t); topics.add(number - 1, t) }
                state.lessons.values.filter { it.topicId == t.id }.forEach { it.topic = t.title }
            }
            "delete" -> {
                val t = topics.firstOrNull { it.id == long("topic_id") } ?: fail("Тема не найдена")
                topics.remove(t)
                state.lessons.values.filter { it.topicId == t.id }.forEach { it.topicId = 0 }
            }
            else -> fail("Неизвестное действие: $action")
        }
        topics.forEachIndexed { i, t -> t.number = i + 1 }
        plan.topics.clear()
        plan.topics += topics
        plan.revision++
        ok()
    }

    auth("homework/individual") {
        val l = state.editableLesson(user, long("lesson_id"))
        var count = 0
        for (e in array("items")) {
            val item = e.asJsonObject
            val sid = item.get("student_id")?.asLong ?: 0L
            if (state.students[sid]?.classId != l.classId) fail("Ученик не из этого класса")
            val text = item.get("text")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
            if (text.isEmpty()) state.individualHomework.remove(l.id to sid)
            else { state.individualHomework[l.id to sid] = text; count++ }
        }
        ok("count" to count)
    }

    auth("lesson/files") {
        val l = state.lesson(long("lesson_id"))
        ok(
            "files" to state.files.values.filter { it.lessonId == l.id }.map {
                linkedMapOf("id" to it.id, "name" to it.name, "size" to it.bytes.size.toLong(), "size_text" to sizeText(it.bytes.size.toLong()),
                    "created" to it.created, "author" to state.userName(it.authorId))
            },
            "editable" to state.canEdit(user, l.classId, l.subjectId),
            "limit" to FILE_LIMIT, "max_mb" to FILE_MAX_MB,
        )
    }

    auth("lesson/file/upload") {
        val l = state.editableLesson(user, long("lesson_id"))
        val f = files["file"] ?: files.values.firstOrNull() ?: fail("Файл не передан")
        if (f.bytes.isEmpty()) fail("Файл пустой")
        if (f.bytes.size > FILE_MAX_MB * 1024 * 1024) fail("Файл больше $FILE_MAX_MB МБ")
        if (state.files.values.count { it.lessonId == l.id } >= FILE_LIMIT) fail("К уроку можно прикрепить не больше $FILE_LIMIT файлов")
        val name = f.fileName.substringAfterLast('/').substringAfterLast('\\').ifBlank { "file" }
        val file = LessonFile(state.newId(), l.id, name, f.bytes, f.contentType.ifBlank { "application/octet-stream" }, state.now(), user.id)
        state.files[file.id] = file
        ok("file_id" to file.id)
    }

    auth("file/get") {
        val f = state.files[long("file_id")] ?: fail("Файл не найден", 404)
        Raw(f.bytes, f.contentType, f.name)
    }

    auth("file/delete") {
        val f = state.files[long("file_id")] ?: fail("Файл не найден")
        state.editableLesson(user, f.lessonId)
        state.files.remove(f.id)
        ok()
    }
}
