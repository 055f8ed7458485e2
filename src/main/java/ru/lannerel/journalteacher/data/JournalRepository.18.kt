package ru.lannerel.journalteacher.data

import kotlinx.coroutines.flow.Flow

/**
 * Each request goes through call or okCall with a label naming the operation; call is also given
 * how to read ok and error from the response, and hands back that response.
 */
class JournalRepository {

    /**
     * Initialized when the repository is constructed, so creating one already touches Database.db;
     * the list comes from the local pairDao, not from the API calls below.
     */
    val pairs: Flow<List<PairEntity>> = Database.db.pairDao().observeAll()

    // ── Добавление учеников; возвращает число добавленных ──
    suspend fun addStudents(classId: Long, names: String): Int =
        call("Добавление учеников", { it.ok }, { it.error }) { api ->
            api.studentAdd(b("class_id" to classId, "names" to names))
        }.added

    // ── Сохранение ученика ──
    suspend fun saveStudent(id: Long, name: String, note: String, classId: Long) =
        okCall("Сохранение ученика") { api ->
            api.studentSave(b(
                "student_id" to id, "full_name" to name, "note" to note, "class_id" to classId))
        }

    // ── Удаление ученика ──
    suspend fun deleteStudent(id: Long) =
        okCall("Удаление ученика") { api ->
            api.studentDelete(b("student_id" to id))
        }

    // ── Учётные записи учеников класса; reset — выдать заново ──
    suspend fun generateAccounts(classId: Long, reset: Boolean): AccountsResponse =
        call("Доступы класса", { it.ok }, { it.error }) { api ->
            api.accountsGenerate(b("class_id" to classId, "reset" to reset))
        }

    // Новый пароль для учётной записи пользователя.
    suspend fun accountPassword(userId: Long): IssuedPasswordResponse =
        call("Новый пароль", { it.ok }, { it.error }) { api ->
            api.accountPassword(b("user_id" to userId))
        }

    // ── Администрирование: what — действие, pairs — поля запроса ──
    suspend fun adminAction(what: String, pairs: Array<Pair<String, Any>>) =
        okCall("Администрирование") { api -> api.adminAction(what, b(*pairs)) }

    // ── Справочник предметов ──
    suspend fun subjects(): SubjectsResponse =
        call("Предметы", { it.ok }, { it.error }) { api -> api.subjects(b()) }

    /**
     * Returns the whole SaveIdResponse rather than just success, so the caller can read its
     * fields.
     */
    suspend fun saveSubject(id: Long, name: String): SaveIdResponse =
        call("Предмет", { it.ok }, { it.error }) { api ->
            api.subjectSave(b("subject_id" to id, "name" to name))
        }

    // ── Список учителей ──
    suspend fun teachers(): TeachersResponse =
        call("Учителя", { it.ok }, { it.error }) { api -> api.teachers(b()) }
}
