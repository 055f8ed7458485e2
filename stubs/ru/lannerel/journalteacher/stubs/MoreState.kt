// Stand-in replacement for the school server: the state of the More-tab areas (photo checks,
// KTP file imports, reasons of substitutions), kept in SchoolState.more.
package ru.lannerel.journalteacher.stubs

import java.time.LocalDateTime

/** A photo-check job of check/start (see CheckStandIn.kt); the result is shown from the second poll on. */
class CheckJob(val id: Long, val userId: Long, val started: LocalDateTime, val classId: Long, val subjectId: Long,
               val studentId: Long, val lessonId: Long, val taskId: Long, val what: String, val photo: Upload,
               val text: String, val grade: String, val comment: String, var polls: Int = 0)

/** A saved photo check (check/save); [journalMark] is the mark it put into the lesson's cell. */
class PhotoCheck(val id: Long, val jobId: Long, val teacherId: Long, val studentId: Long, val classId: Long,
                 val subjectId: Long, val lessonId: Long, val what: String, val text: String,
                 val errors: List<Map<String, String>>, var grade: String, var comment: String, val photo: Upload,
                 val created: String, var journalMark: String = "")

class KtpImportRow(val row: Int, val number: Int, val title: String, val hours: Int, val errors: List<String>)

/** A parsed topic table waiting for ktp/import/commit. */
class KtpImport(val token: String, val planId: Long, val userId: Long, val revision: Long, val rows: List<KtpImportRow>)

class MoreState {
    val checkJobs = linkedMapOf<Long, CheckJob>()
    val checks = linkedMapOf<Long, PhotoCheck>()
    /** import_token → the parsed file. */
    val ktpImports = linkedMapOf<String, KtpImport>()
    /** Lesson id → reason given for its cancellation or replacement. */
    val changeReasons = linkedMapOf<Long, String>()
}
