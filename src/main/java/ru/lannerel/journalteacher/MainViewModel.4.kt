package ru.lannerel.journalteacher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.JournalRepository
import ru.lannerel.journalteacher.data.LessonEntity
import ru.lannerel.journalteacher.data.MarkEntity
import ru.lannerel.journalteacher.data.StudentEntity

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var lessonsJob: Job? = null
    private var marksJob: Job? = null
    private var pairMarksJob: Job? = null
    private var pendingJob: Job? = null
    private var studentsJob: Job? = null

    val repo = JournalRepository(JournalDb.get(application))

    val selectedPair = MutableStateFlow("")
    val selectedPeriod = MutableStateFlow(0L)
    val selectedLesson = MutableStateFlow(0L)

    val students: StateFlow<List<StudentEntity>> = _students

    private val _lessons = MutableStateFlow<List<LessonEntity>>(emptyList())
    val lessons: StateFlow<List<LessonEntity>> = _lessons

    private val _marks = MutableStateFlow<List<MarkEntity>>(emptyList())
    val marks: StateFlow<List<MarkEntity>> = _marks

    val pairMarks: StateFlow<List<MarkEntity>> = _pairMarks

    private val _pendingStudents = MutableStateFlow<Set<Long>>(emptySet())

    // Restarts the students, lessons and pair marks collectors for the current pair and period.
    private fun bindPair() {
        // Old collectors are cancelled first so a previous pair's flows cannot overwrite the new
        // pair's state.
        studentsJob?.cancel()
        lessonsJob?.cancel()
        pairMarksJob?.cancel()
        val pair = selectedPair.value
        val period = selectedPeriod.value
        // A blank pair or zero period binds nothing, and the last emitted lists stay as they were.
        if (pair.isNotBlank() && period != 0L) {
            pairMarksJob = viewModelScope.launch {
                repo.pairMarks(pair).collect { _pairMarks.value = it }
            }
            studentsJob = viewModelScope.launch {
                repo.students(pair).collect { _students.value = it }
            }
            lessonsJob = viewModelScope.launch {
                repo.lessons(pair, period).collect { _lessons.value = it }
            }
        }
    }

    // Today's lesson, else the latest one up to today, else the earliest one.
    private fun preferredLessonId(list: List<LessonEntity>): Long {
        if (list.isEmpty()) return 0L
        val today = LocalDate.now().toString()
        // Dates are compared as strings, which matches date order only for ISO yyyy-MM-dd values
        // like LocalDate.toString() produces.
        return list.firstOrNull { it.date == today }?.id
            ?: list.filter { it.date <= today }.maxByOrNull { it.date }?.id
            ?: list.minByOrNull { it.date }?.id
            ?: 0L
    }

    fun ensureCurrentLesson() {
        val id = preferredLessonId(_lessons.value)
        // Zero means there are no lessons. Reselecting the same lesson is skipped so its
        // collectors are not restarted.
        if (id != 0L && id != selectedLesson.value) {
            selectedLesson.value = id
            repo.prefs.setSelectedLesson(id)
            bindLesson()
        }
    }

    private fun bindLesson() {
        marksJob?.cancel()
        pendingJob?.cancel()
        val pair = selectedPair.value
        val lesson = selectedLesson.value
        if (pair.isNotBlank() && lesson != 0L) {
            marksJob = viewModelScope.launch {
                repo.marks(pair, lesson).collect { _marks.value = it }
            }
            pendingJob = viewModelScope.launch {
                repo.pendingForLesson(lesson).collect { ops ->
                    _pendingStudents.value = ops.map { it.studentId }.toSet()
                }
            }
            return
        }
        // Without a bound lesson, marks and pending state are emptied rather than left showing
        // another lesson.
        _marks.value = emptyList()
        _pendingStudents.value = emptySet()
    }

    /**
     * The returned Job lets callers wait for the mark to be queued.
     */
    fun putMark(studentId: Long, value: String, append: Boolean = false): Job = viewModelScope.launch {
        val pair = selectedPair.value
        val period = selectedPeriod.value
        val lesson = selectedLesson.value
        if (pair.isBlank() || period == 0L || lesson == 0L) return@launch
        val current = _marks.value.firstOrNull { it.studentId == studentId }?.value ?: ""
        val pieces = current.split('/').filter { it.isNotBlank() }
        // A cell holds at most three marks joined by '/': "5/4/3" rejects a further append, while
        // "5/4" becomes "5/4/5".
        if (append && current.isNotBlank() && pieces.size >= 3) {
            message.value = "В одной клетке можно хранить не больше трёх отметок"
            return@launch
        }
        // Without append, the new value replaces the whole cell.
        val finalValue = if (append && current.isNotBlank()) "$current/$value" else value
        repo.queueMark(pair, period, lesson, studentId, finalValue)
    }
}
