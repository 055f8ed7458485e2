/*
 * Carries login credentials plus a device name that defaults to "Android".
 */
package ru.lannerel.journalteacher.data

data class LoginRequest(
    val login: String,
    val password: String,
    val device_name: String = "Android",
)
