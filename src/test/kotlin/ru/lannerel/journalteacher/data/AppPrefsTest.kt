/*
 * Tests AppPrefs directly. One test checks how the saved-account JSON is filtered and ordered and
 * how an account is switched to. The other checks that a PIN is stored and verified.
 */
package ru.lannerel.journalteacher.data

import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.lannerel.journalteacher.AppTestRunner

@RunWith(AppTestRunner::class)
class AppPrefsTest {
    private val prefs = AppPrefs(ApplicationProvider.getApplicationContext())

    @Test fun savedAccountsSkipBrokenEntriesNewestFirst() {
        // Reflection reaches the private sharedPrefs so that the test can write raw JSON,
        // including broken entries.
        val raw = AppPrefs::class.java.getDeclaredField("sharedPrefs").apply { isAccessible = true }.get(prefs) as SharedPreferences
        raw.edit().putString(
            "saved_accounts",
            """[{"user_id":1,"token":"a","login":"old","last_used":1},{"user_id":0,"token":"b"},
               {"user_id":3,"token":"","login":"gone"},{"user_id":2,"token":"c","login":"new","last_used":2}]"""
        ).commit()
        // Entries with user_id 0 or a blank token are dropped, and the rest are ordered by
        // last_used from newest, so 2 ("new") comes before 1 ("old").
        assertEquals(listOf("new", "old"), prefs.savedAccounts().map { it.login })
        prefs.userId = 4
        prefs.token = "d"
        prefs.saveCurrentAccount("now")
        // The account saved just now is listed first.
        assertEquals(listOf("now", "new", "old"), prefs.savedAccounts().map { it.login })
        // Activating user 1 must restore that entry's token "a".
        assertTrue(prefs.activateSavedAccount(1))
        assertEquals("a", prefs.token)
    }

    @Test fun pinIsVerified() {
        assertFalse(prefs.hasPin())
        assertFalse(prefs.verifyPin("1234"))
        prefs.setPin("1234")
        assertTrue(prefs.hasPin())
        assertTrue(prefs.verifyPin("1234"))
        assertFalse(prefs.verifyPin("4321"))
    }
}
