package ru.lannerel.journalteacher.data

/** Доп. данные к строке расписания: прикреплённые файлы и проверочные работы
 *  по предмету. Оба поля дополнительные. */
data class DiaryExtraResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val files: Map<String, List<LessonFileDto>>? = null,
    val checks: List<DiaryCheckDto>? = null,
)
