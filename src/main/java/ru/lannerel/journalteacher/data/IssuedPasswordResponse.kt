package ru.lannerel.journalteacher.data

/** Данные выпущенной учётки с её паролем. */
data class IssuedPasswordResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val user_id: Long = 0,
    val name: String? = null,
    val login: String? = null,
    val password: String? = null,
    val role: String? = null,
    val site: String? = null,
)
