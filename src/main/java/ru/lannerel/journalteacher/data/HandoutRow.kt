package ru.lannerel.journalteacher.data

/** Строка раздаточного бланка с логинами и паролями. */
data class HandoutRow(
    val name: String? = null,
    val s_login: String? = null,
    val s_password: String? = null,
    val p_login: String? = null,
    val p_password: String? = null,
)
