package ru.lannerel.journalteacher.data

import kotlinx.coroutines.flow.Flow

// API calls for adding teachers and admins, issuing teacher passwords, periods,
// journal assignments, the event log and the admins list.
class JournalRepository(
    private val periods: Flow<List<PeriodEntity>>,
) {

    // --- сотрудники и назначения ---
    suspend fun addTeacher(name: String): IssuedPasswordResponse =
        call("Новый учитель", { it.ok }, { it.error }) {
            // Each call passes a label plus two lambdas that read the response's ok flag and error
            // field; the request itself is built in the block.
            teacherAdd(buildParams("name" to name))
        }

    suspend fun teacherPassword(id: Long): IssuedPasswordResponse =
        call("Пароль учителя", { it.ok }, { it.error }) {
            // Inside the block this resolves to the receiver's teacherPassword, not to this
            // method, so it does not recurse.
            teacherPassword(buildParams("user_id" to id))
        }

    /**
     * Only the added count is returned; the rest of the response is dropped.
     */
    suspend fun assignAdd(userId: Long, classIds: List<Long>, subjectIds: List<Long>): Int =
        call("Назначение журналов", { it.ok }, { it.error }) {
            assignAdd(
                buildParams(
                    "user_id" to userId,
                    "class_ids" to classIds,
                    "subject_ids" to subjectIds
                )
            )
        }.added

    // --- периоды ---
    suspend fun periodsAdmin(): PeriodsAdminResponse =
        call("Учебный год", { it.ok }, { it.error }) {
            periods(buildParams())
        }

    suspend fun savePeriod(id: Long, name: String, start: String, finish: String): SaveIdResponse =
        call("Период", { it.ok }, { it.error }) {
            // Dates go through as the given strings; nothing here parses them or checks that start
            // precedes finish.
            periodSave(
                buildParams(
                    "period_id" to id,
                    "name" to name,
                    "start" to start,
                    "finish" to finish
                )
            )
        }

    // --- журнал событий ---
    suspend fun audit(q: String, action: String, page: Int): AuditResponse =
        call("Журнал событий", { it.ok }, { it.error }) {
            audit(
                buildParams(
                    "q" to q,
                    "action" to action,
                    "page" to page
                )
            )
        }

    // --- администраторы ---
    suspend fun admins(): AdminsResponse =
        call("Администраторы", { it.ok }, { it.error }) {
            admins(buildParams())
        }

    suspend fun addAdmin(name: String, login: String, all: Boolean, perms: List<String>): IssuedPasswordResponse =
        call("Новый администратор", { it.ok }, { it.error }) {
            // Both all and perms are always sent, even when perms is empty.
            adminAdd(
                buildParams(
                    "name" to name,
                    "login" to login,
                    "all" to all,
                    "perms" to perms
                )
            )
        }

}
