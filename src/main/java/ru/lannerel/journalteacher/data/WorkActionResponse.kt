package ru.lannerel.journalteacher.data

/** Ответ на действие с работой. */
data class WorkActionResponse(
    val ok: Boolean = false,
    val error: String? = null,
    /** Сообщение для пользователя. */
    val message: String? = null,
    /** Ушла ли работа в архив. */
    val archived: Boolean = false
)
