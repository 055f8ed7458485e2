/*
 * Runs JournalRepository against the school server, without any UI. The tests cover login filling
 * pairs and periods, the journal pulled into Room, a mark queued offline and sent by sync, and a
 * lesson added offline that receives the server's id. The last test checks that an unauthorized
 * answer clears the stored token.
 */
package ru.lannerel.journalteacher.data

import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.lannerel.journalteacher.AppTestRunner
import ru.lannerel.journalteacher.SchoolRule

@RunWith(AppTestRunner::class)
class JournalRepositoryTest {
    @get:Rule val school = SchoolRule()

    /**
     * JUnit makes a new test instance for each test, so each test gets its own repository.
     */
    private val repo = JournalRepository(ApplicationProvider.getApplicationContext())

    /**
     * getOrThrow makes a failed login fail the test at once.
     */
    private fun loggedIn() = runBlocking { repo.login("teacher", "teacher123").getOrThrow() }

    @Test fun loginFillsPairsAndPeriods() = runBlocking {
        loggedIn()
        assertTrue(repo.pairs.first().any { it.key == "1-1" })
        // Login must load 2 periods and select the one with id 2.
        assertEquals(2, repo.periods.first().size)
        assertEquals(2L, repo.prefs.selectedPeriod)
        assertTrue(repo.prefs.token.isNotBlank())
    }

    @Test fun journalIsPulledIntoRoom() = runBlocking {
        loggedIn()
        repo.refreshJournal("1-1", 2L)
        val lessons = repo.lessons("1-1", 2L).first()
        assertTrue(lessons.any { it.date == LocalDate.now().toString() })
        // Pair "1-1" must have 4 learners in Room after the pull.
        assertEquals(4, repo.students("1-1").first().size)
    }

    @Test fun markQueuedOfflineIsSentBySync() = runBlocking {
        loggedIn()
        repo.refreshJournal("1-1", 2L)
        val lesson = repo.lessons("1-1", 2L).first().first { it.date == LocalDate.now().toString() }
        school.offline()
        // While the server is down, the mark is only queued, so the pending count is 1.
        repo.queueMark("1-1", 2L, lesson.id, 103L, "5")
        assertEquals(1, repo.pendingOperationCount())
        school.online()
        assertTrue(repo.sync("1-1", 2L).isSuccess)
        assertEquals(0, repo.pendingOperationCount())
        // Server marks are keyed by (lesson id, learner id).
        assertEquals("5", school.server.state.marks[lesson.id to 103L])
    }

    @Test fun lessonAddedOfflineGetsTheServerId() = runBlocking {
        loggedIn()
        school.offline()
        val added = repo.addLesson("1-1", LocalDate.now().toString(), "Дроби", "№ 12")
        // A lesson added offline gets a negative local id until sync replaces it with the server's
        // positive id.
        assertTrue(added.id < 0)
        school.online()
        assertTrue(repo.sync("1-1", 2L).isSuccess)
        val lesson = repo.lessons("1-1", 2L).first().single { it.topic == "Дроби" }
        assertTrue(lesson.id > 0)
        assertEquals("Дроби", school.server.state.lessons.getValue(lesson.id).topic)
        assertEquals(0, repo.pendingOperationCount())
    }

    @Test fun unauthorizedAnswerClearsTheToken() = runBlocking {
        loggedIn()
        // Clearing the server's tokens makes the next request unauthorized; the call must fail and
        // the stored token must become "".
        synchronized(school.server.state) { school.server.state.tokens.clear() }
        assertTrue(runCatching { repo.refreshPairs() }.isFailure)
        assertEquals("", repo.prefs.token)
    }
}
