/*
 * Outcomes of a PIN check: success, timed lock, logout, or wrong entry with attempts left.
 */
package ru.lannerel.journalteacher

internal sealed class PinResult {
    object Ok : PinResult()
    data class Locked(val seconds: Int) : PinResult()
    object LoggedOut : PinResult()
    data class Wrong(val attemptsLeft: Int) : PinResult()
}
