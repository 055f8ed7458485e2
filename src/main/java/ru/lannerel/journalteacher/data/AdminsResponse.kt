package ru.lannerel.journalteacher.data

/**
 * Every field has a default, so an instance built without arguments has ok false, me 0 and all
 * other fields null.
 */
data class AdminsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val me: Long = 0,
    val perms: List<PermDto>? = null,
    val admins: List<AdminRowDto>? = null,
    val school_name: String? = null
)
