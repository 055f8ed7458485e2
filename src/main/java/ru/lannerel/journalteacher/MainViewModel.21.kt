package ru.lannerel.journalteacher

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import ru.lannerel.journalteacher.data.JournalRepository
import ru.lannerel.journalteacher.data.LearnerWorkDto
import ru.lannerel.journalteacher.data.LearnerWorkResultDto
import ru.lannerel.journalteacher.data.SavedAccount

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = JournalRepository(application)

    private val loggedIn = MutableStateFlow(repo.isLoggedIn)
    private val message = MutableStateFlow<String?>(null)
    private val appLocked = MutableStateFlow(false)
    private val lockEnabled = MutableStateFlow(repo.prefs.lockEnabled)
    private val biometricEnabled = MutableStateFlow(repo.prefs.biometricEnabled)
    private val securitySetupPending = MutableStateFlow(false)
    private val savedAccounts = MutableStateFlow<List<SavedAccount>>(repo.savedAccounts())

    /** Открыта ли работа ученика (полноэкранно). */
    private val _learnerWork = MutableStateFlow<LearnerWorkDto?>(null)
    private val _learnerWorkResult = MutableStateFlow<LearnerWorkResultDto?>(null)

    /** Сбросить состояние открытой работы. */
    fun closeLearnerWork() {
        _learnerWork.value = null
        _learnerWorkResult.value = null
    }

    /** Включить локальную блокировку приложения личным PIN. */
    fun enableAppLock(pin: String, useBiometric: Boolean) {
        // Only the length is checked here, not whether the characters are digits.
        if (pin.length < 4) {
            message.value = "PIN должен содержать минимум 4 цифры"
            return
        }
        repo.prefs.setPin(pin)
        repo.prefs.lockEnabled = true
        repo.prefs.biometricEnabled = useBiometric
        repo.prefs.securityPromptDismissed = false
        lockEnabled.value = true
        biometricEnabled.value = useBiometric
        securitySetupPending.value = false
        appLocked.value = false
    }

    /** Выключить локальную блокировку. */
    fun disableAppLock() {
        repo.prefs.clearLocalLock()
        lockEnabled.value = false
        biometricEnabled.value = false
        appLocked.value = false
    }

    /** Снятие блокировки личным PIN, с защитой от перебора. */
    fun unlockWithPin(pin: String): PinResult {
        val prefs = repo.prefs
        // Uses wall-clock time because pinLockedUntil is stored in prefs and compared against this
        // clock.
        val now = System.currentTimeMillis()
        // Checked before the PIN is verified, so even a correct PIN is refused during the pause
        // and does not count as a failure.
        if (prefs.pinLockedUntil > now) {
            // Rounds up so the wait never shows as 0: 1500 ms left gives 2 s.
            val sec = ((prefs.pinLockedUntil - now) / 1000L + 1L).toInt()
            return PinResult.Locked(sec)
        }
        if (prefs.verifyPin(pin)) {
            prefs.pinFailures = 0
            prefs.pinLockedUntil = 0L
            appLocked.value = false
            return PinResult.Ok
        }
        val fails = prefs.pinFailures + 1
        prefs.pinFailures = fails
        // Checked before the cooldown, so the 10th wrong PIN logs out instead of pausing.
        if (fails >= PIN_MAX_ATTEMPTS) {
            forceRelogin()
            return PinResult.LoggedOut
        }
        if (fails >= 5) {
            // Doubles from the base up to 16 times: 5 fails give 30 s, 6 give 60 s, 9 give 480 s.
            // The shift is capped at 4.
            val delaySec = PIN_COOLDOWN_BASE_SEC * (1 shl (fails - 5).coerceAtMost(4))
            prefs.pinLockedUntil = now + delaySec * 1000L
            return PinResult.Locked(delaySec)
        }
        // For example, 3 failures leave 7 attempts.
        return PinResult.Wrong(PIN_MAX_ATTEMPTS - fails)
    }

    /**
     * Превышен лимит попыток PIN: выходим из аккаунта, снимаем локальную блокировку,
     * забываем сохранённые токены и очищаем общие файлы.
     */
    private fun forceRelogin() {
        val prefs = repo.prefs
        // Read before the auth data is cleared.
        val activeUserId = prefs.userId
        prefs.clearLocalLock()
        prefs.clearAuth()
        // A userId of 0 or less means there is no active account to forget.
        if (activeUserId > 0) prefs.forgetSavedToken(activeUserId)
        prefs.forgetAllSavedTokens()
        repo.clearSharedFiles()
        lockEnabled.value = false
        biometricEnabled.value = false
        appLocked.value = false
        savedAccounts.value = repo.savedAccounts()
        loggedIn.value = false
        message.value = "Слишком много неверных PIN. Войдите заново по логину и паролю " +
            "— несинхронизированные оценки сохранены на телефоне."
    }

    /** Снятие блокировки биометрией успешно — счётчик ошибок PIN сбрасываем. */
    fun unlockBiometric() {
        // Successful biometrics resets the counter and pause, just like a correct PIN.
        repo.prefs.pinFailures = 0
        repo.prefs.pinLockedUntil = 0L
        appLocked.value = false
    }

    /** Заблокировать приложение вручную. */
    fun lockNow() {
        // Locking is ignored unless lock is enabled, a PIN is set and a user is logged in.
        if (repo.prefs.lockEnabled && repo.prefs.hasPin() && loggedIn.value) {
            appLocked.value = true
        }
    }

    /**
     * Момент ухода приложения в фон (по [SystemClock.elapsedRealtime]).
     * 0 — приложение ещё не уходило в фон с момента старта процесса.
     */
    private var backgroundAt = 0L

    /** Приложение ушло с экрана: запоминаем момент ухода для [onAppForeground]. */
    fun onAppBackground() {
        backgroundAt = SystemClock.elapsedRealtime()
    }

    /**
     * Приложение вернулось на передний план.
     *
     * Запрашиваем PIN, если приложение было в фоне дольше [BACKGROUND_LOCK_GRACE_MS]
     * или ещё не уходило в фон с момента старта процесса.
     */
    fun onAppForeground() {
        if (!loggedIn.value || !repo.prefs.lockEnabled || !repo.prefs.hasPin()) return
        // elapsedRealtime is monotonic, so changing the device clock does not affect the grace
        // period.
        val away = SystemClock.elapsedRealtime() - backgroundAt
        // backgroundAt == 0 — холодный старт (фон ещё не был). away < 0 — защита от
        // некорректного значения. Иначе блокируем только если ушли надолго.
        if (backgroundAt == 0L || away < 0L || away > BACKGROUND_LOCK_GRACE_MS) {
            appLocked.value = true
        }
    }

    /** Нужен ли PIN для смены активного аккаунта. */
    fun switchNeedsPin(): Boolean = repo.prefs.lockEnabled && repo.prefs.hasPin()

    /**
     * Проверка PIN перед сменой аккаунта: использует обычное разлочивание (с тем же
     * счётчиком ошибок) и при успехе переключает аккаунт.
     */
    fun switchAccountWithPin(userId: Long, pin: String): PinResult {
        // Shares the failure counter with normal unlocking, so failed switches count toward the
        // logout limit. The switch happens only on Ok.
        val result = unlockWithPin(pin)
        if (result is PinResult.Ok) switchAccount(userId)
        return result
    }

    fun clearMessage() {
        message.value = null
    }

    companion object {
        /** Сколько приложение может быть свёрнуто, чтобы при возврате НЕ запрашивать PIN. */
        private const val BACKGROUND_LOCK_GRACE_MS = 10_000L

        /** Число неверных попыток PIN до принудительного выхода из аккаунта. */
        private const val PIN_MAX_ATTEMPTS = 10

        /** Базовая пауза после 5-й неверной попытки; дальше удваивается (30, 60, 120... c). */
        private const val PIN_COOLDOWN_BASE_SEC = 30
    }
}

/** Исход разлочивания личным PIN. */
sealed interface PinResult {
    object Ok : PinResult
    /** Неверный PIN; осталось [remaining] попыток до выхода из аккаунта. */
    data class Wrong(val remaining: Int) : PinResult
    /** Временная пауза после серии ошибок; [sec] секунд до следующей попытки. */
    data class Locked(val sec: Int) : PinResult
    /** Лимит превышен: выполнен автоматический выход из аккаунта. */
    object LoggedOut : PinResult
}
