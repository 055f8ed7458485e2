/*
 * Keeps the signed-in user, their journal selections, the list of remembered accounts and the
 * local PIN lock in one encrypted preferences file. Current-user fields are plain properties.
 * saveCurrentAccount copies them into a JSON list stored under one key, and activateSavedAccount
 * copies an entry back, so switching users means saving first and activating second. The PIN is
 * stored only as a random salt and an iterated SHA-256 hash. Setters write with apply, so each
 * change is committed asynchronously.
 */
package ru.lannerel.journalteacher.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

class AppPrefs(context: Context) {
    companion object {
        // The JVM system property journal.server (a base URL such as http://127.0.0.1:8080/) points
        // the app at another server; the host then follows it.
        private val SERVER_OVERRIDE: String? = System.getProperty("journal.server")

        val SERVER_HOST = SERVER_OVERRIDE?.let { java.net.URI(it).host } ?: "journal.example"
        val SERVER_BASE_URL = SERVER_OVERRIDE ?: "https://$SERVER_HOST/"
    }

    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * If the encrypted file cannot be opened, it is deleted and created again. Every stored value,
     * including saved accounts and the PIN, is then lost, and reads return their defaults.
     */
    private val sharedPrefs = try {
        openPrefs(context)
    } catch (e: Exception) {
        context.deleteSharedPreferences("journal_teacher")
        openPrefs(context)
    }

    private fun openPrefs(context: Context): SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "journal_teacher",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    var token: String
        get() = sharedPrefs.getString("token", "") ?: ""
        set(value) = sharedPrefs.edit().putString("token", value).apply()

    var school: String
        get() = sharedPrefs.getString("school", "") ?: ""
        set(value) = sharedPrefs.edit().putString("school", value).apply()

    var userId: Long
        get() = sharedPrefs.getLong("user_id", 0)
        set(value) = sharedPrefs.edit().putLong("user_id", value).apply()

    var userName: String
        get() = sharedPrefs.getString("user_name", "") ?: ""
        set(value) = sharedPrefs.edit().putString("user_name", value).apply()

    var userLogin: String
        get() = sharedPrefs.getString("user_login", "") ?: ""
        set(value) = sharedPrefs.edit().putString("user_login", value).apply()

    var userRole: String
        get() = sharedPrefs.getString("user_role", "") ?: ""
        set(value) = sharedPrefs.edit().putString("user_role", value).apply()

    var lastTab: String
        get() = sharedPrefs.getString("last_tab", "") ?: ""
        set(value) = sharedPrefs.edit().putString("last_tab", value).apply()

    var selectedPair: String
        get() = sharedPrefs.getString("pair", "") ?: ""
        set(value) = sharedPrefs.edit().putString("pair", value).apply()

    var selectedPeriod: Long
        get() = sharedPrefs.getLong("period", 0)
        set(value) = sharedPrefs.edit().putLong("period", value).apply()

    var selectedLesson: Long
        get() = sharedPrefs.getLong("lesson", 0)
        set(value) = sharedPrefs.edit().putLong("lesson", value).apply()

    /**
     * Skips non-object entries and those with a non-positive user id or a blank token, and any
     * parse failure yields an empty list. The result is sorted newest first by lastUsed, so with
     * stamps 100 and 300 the entry stamped 300 comes first.
     */
    fun savedAccounts(): List<SavedAccount> {
        val raw = sharedPrefs.getString("saved_accounts", "[]") ?: "[]"
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val userId = o.optLong("user_id", 0L)
                    val token = o.optString("token", "")
                    if (userId <= 0L || token.isBlank()) continue
                    add(
                        SavedAccount(
                            userId = userId,
                            login = o.optString("login", ""),
                            name = o.optString("name", ""),
                            role = o.optString("role", ""),
                            token = token,
                            school = o.optString("school", ""),
                            selectedPair = o.optString("pair", ""),
                            selectedPeriod = o.optLong("period", 0L),
                            selectedLesson = o.optLong("lesson", 0L),
                            lastUsed = o.optLong("last_used", 0L)
                        )
                    )
                }
            }.sortedByDescending { it.lastUsed }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Snapshots the current user into the saved list, replacing any entry with the same id and
     * stamping it with the current time so that it sorts first.
     */
    fun saveCurrentAccount(loginOverride: String = "") {
        val userId = this.userId
        val token = this.token
        // Nothing is saved until both a user id above zero and a token are set.
        if (userId <= 0L || token.isBlank()) return
        val accounts = savedAccounts().toMutableList()
        val existing = accounts.firstOrNull { it.userId == userId }
        // The login is the override if given, otherwise the current login, otherwise the login
        // already saved for this id.
        val account = SavedAccount(
            userId = userId,
            login = loginOverride.ifBlank { userLogin.ifBlank { existing?.login.orEmpty() } },
            name = userName,
            role = userRole,
            token = token,
            school = school,
            selectedPair = selectedPair,
            selectedPeriod = selectedPeriod,
            selectedLesson = selectedLesson,
            lastUsed = System.currentTimeMillis()
        )
        accounts.removeAll { it.userId == userId }
        accounts.add(account)
        writeAccounts(accounts)
        // The chosen login is written back so that the current-user field matches the saved entry.
        if (account.login.isNotBlank()) userLogin = account.login
    }

    /**
     * Returns false without changing anything if no entry has that id. Otherwise each field is
     * written with its own apply. offlineCacheAt is not touched, and homeworkDone switches because
     * its key follows the new user id.
     */
    fun activateSavedAccount(userId: Long): Boolean {
        val account = savedAccounts().firstOrNull { it.userId == userId } ?: return false
        token = account.token
        this.userId = account.userId
        userLogin = account.login
        userName = account.name
        userRole = account.role
        school = account.school
        selectedPair = account.selectedPair
        selectedPeriod = account.selectedPeriod
        selectedLesson = account.selectedLesson
        return true
    }

    /**
     * Drops the saved entry for that id; the current-user token, if it belongs to that user, stays
     * in place.
     */
    fun forgetSavedToken(userId: Long) {
        writeAccounts(savedAccounts().filter { it.userId != userId })
    }

    fun forgetAllSavedTokens() {
        writeAccounts(emptyList())
    }

    private fun writeAccounts(accounts: List<SavedAccount>) {
        val arr = JSONArray()
        // distinctBy keeps the first entry for each id, so when the list holds duplicates only the
        // earliest one is stored.
        accounts.distinctBy { it.userId }.forEach { account ->
            arr.put(
                JSONObject()
                    .put("user_id", account.userId)
                    .put("login", account.login)
                    .put("name", account.name)
                    .put("role", account.role)
                    .put("token", account.token)
                    .put("school", account.school)
                    .put("pair", account.selectedPair)
                    .put("period", account.selectedPeriod)
                    .put("lesson", account.selectedLesson)
                    .put("last_used", account.lastUsed)
            )
        }
        // The whole list is rewritten as one string on every change.
        sharedPrefs.edit().putString("saved_accounts", arr.toString()).apply()
    }

    fun removeSavedAccount(userId: Long) {
        writeAccounts(savedAccounts().filter { it.userId != userId })
    }

    var securityPromptDismissed: Boolean
        get() =
            sharedPrefs.getBoolean("security_prompt_dismissed", false)
        set(value) =
            sharedPrefs.edit().putBoolean("security_prompt_dismissed", value).apply()

    var skippedVersion: String
        get() =
            sharedPrefs.getString("skipped_app_version", "") ?: ""
        set(value) =
            sharedPrefs.edit().putString("skipped_app_version", value).apply()

    var lockEnabled: Boolean
        get() = sharedPrefs.getBoolean("lock_enabled", false)
        set(value) =
            sharedPrefs.edit().putBoolean("lock_enabled", value).apply()

    var biometricEnabled: Boolean
        get() = sharedPrefs.getBoolean("biometric_enabled", false)
        set(value) =
            sharedPrefs.edit().putBoolean("biometric_enabled", value).apply()

    var lastBackgroundAt: Long
        get() = sharedPrefs.getLong("last_background_at", 0L)
        set(value) =
            sharedPrefs.edit().putLong("last_background_at", value).apply()

    var offlineCacheAt: Long
        get() = sharedPrefs.getLong("offline_cache_at", 0L)
        set(value) =
            sharedPrefs.edit().putLong("offline_cache_at", value).apply()

    var pinFailures: Int
        get() = sharedPrefs.getInt("pin_failures", 0)
        set(value) =
            sharedPrefs.edit().putInt("pin_failures", value).apply()

    var pinLockedUntil: Long
        get() = sharedPrefs.getLong("pin_locked_until", 0L)
        set(value) =
            sharedPrefs.edit().putLong("pin_locked_until", value).apply()

    var journalView: String
        get() = sharedPrefs.getString("journal_view", "list") ?: "list"
        set(value) =
            sharedPrefs.edit().putString("journal_view", value).apply()

    /**
     * The key includes the current user id, so each account has its own set and changing userId
     * switches sets. Both read and write go through toSet copies.
     */
    var homeworkDone: Set<String>
        get() =
            sharedPrefs.getStringSet("hw_done_${userId}", emptySet())?.toSet() ?: emptySet()
        set(value) =
            sharedPrefs.edit().putStringSet("hw_done_${userId}", value.toSet()).apply()

    fun hasPin(): Boolean {
        return !sharedPrefs.getString("pin_hash", "").isNullOrBlank()
    }

    fun setPin(pin: String) {
        // A fresh 16-byte random salt is drawn on every call, so setting the same PIN twice stores
        // different hashes.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = pinDigest(pin, salt)
        sharedPrefs.edit()
            .putString("pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString("pin_hash", Base64.encodeToString(hash, Base64.NO_WRAP))
            .apply()
    }

    /**
     * Returns false when no PIN is stored or the stored salt cannot be decoded. Otherwise it
     * recomputes the hash with the stored salt and compares the two Base64 strings with
     * MessageDigest.isEqual.
     */
    fun verifyPin(pin: String): Boolean {
        val saltText = sharedPrefs.getString("pin_salt", "") ?: ""
        val expected = sharedPrefs.getString("pin_hash", "") ?: ""
        if (saltText.isBlank() || expected.isBlank()) return false
        return try {
            val actual = Base64.encodeToString(pinDigest(pin, Base64.decode(saltText, Base64.NO_WRAP)), Base64.NO_WRAP)
            MessageDigest.isEqual(actual.toByteArray(), expected.toByteArray())
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Removes the PIN, the failure count and the lockout time, and turns off both lock switches.
     * Accounts and tokens stay as they are.
     */
    fun clearLocalLock() {
        sharedPrefs.edit()
            .remove("pin_salt").remove("pin_hash")
            .remove("pin_failures").remove("pin_locked_until")
            .putBoolean("lock_enabled", false).putBoolean("biometric_enabled", false)
            .apply()
    }

    /**
     * Starts from the salt followed by the PIN bytes, then hashes 12000 times, appending the salt
     * before each round. The result is the 32-byte output of the last round, and verifyPin only
     * matches if this order and count stay the same.
     */
    private fun pinDigest(pin: String, salt: ByteArray): ByteArray {
        var data = salt + pin.toByteArray()
        repeat(12000) {
            data = MessageDigest.getInstance("SHA-256").digest(data + salt)
        }
        return data
    }

    /**
     * Only the token is removed; the user id and selections stay, and saveCurrentAccount does
     * nothing until a new token is set.
     */
    fun clearAuth() {
        sharedPrefs.edit()
            .remove("token")
            .apply()
    }

    /**
     * Clears the current user's identity, selections and offline cache stamp. School, lastTab, the
     * saved-account list and the PIN settings are kept.
     */
    fun clearAllAuth() {
        sharedPrefs.edit()
            .remove("token")
            .remove("user_id")
            .remove("user_login")
            .remove("user_name")
            .remove("user_role")
            .remove("pair")
            .remove("period")
            .remove("lesson")
            .remove("offline_cache_at")
            .apply()
    }
}
