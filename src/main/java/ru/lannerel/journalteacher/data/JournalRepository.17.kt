package ru.lannerel.journalteacher.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JournalRepository(private val prefs: AppPrefs) {

    
    // Открыть фотографию работы — бинарный ответ из full API.
    suspend fun checkImage(id: Long): File {
        val r = full().checkImage(b("check_id" to id))
        return download("Фотография работы", r, "check-$id.jpg")
    }

    // Удалить работу.
    suspend fun checkDelete(id: Long) {
        okCall("Удаление работы") { it.checkDelete(b("check_id" to id)) }
    }

    private suspend fun csvFile(r: CsvResponse, fallback: String): File {
        // Only the last path segment of the server's name is kept, split on both slash kinds, so
        // "a/b\\rep.csv" becomes "rep.csv". A missing, blank, "." or ".." name falls back to the
        // default.
        val name = r.filename
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.takeUnless { it.isBlank() || it == "." || it == ".." }
            ?: fallback
        val out = sharedFile(name)
        // The file write is blocking, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) { writeCsv(out, r) }
        return out
    }

    // Выгрузка ведомости за период в CSV.
    suspend fun reportCsv(pair: String, periodId: Long): File {
        val r = call("Выгрузка ведомости", { it.ok }, { it.error }) {
            it.reportCsv(b("pair" to pair, "period" to periodId))
        }
        return csvFile(r, "vedomost.csv")
    }

    // Выгрузка результатов в CSV.
    suspend fun issueCsv(issueId: Long): File {
        val r = call("Выгрузка результатов", { it.ok }, { it.error }) {
            it.issueCsv(b("issue_id" to issueId))
        }
        return csvFile(r, "rezultaty.csv")
    }

    // Сменить логин. Непустой новый логин сохраняется в настройках.
    suspend fun changeLogin(login: String, password: String): String {
        val r = call("Смена логина", { it.ok }, { it.error }) { it.changeLoginRequest(login, password) }
        val name = r.login.orEmpty()
        // A blank reply leaves the saved login unchanged, but the blank value is still returned.
        if (name.isNotBlank()) prefs.setUserLogin(name)
        return name
    }

    // Список учеников класса.
    suspend fun students(classId: Long): StudentsResponse =
        call("Ученики", { it.ok }, { it.error }) { it.students(b("class_id" to classId)) }
}
