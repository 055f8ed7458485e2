package ru.lannerel.journalteacher.data

/**
 * kind decides which of options, right, pairs and answers is set; unused ones stay null. Defaults
 * give kind one, one point.
 */
data class QItemDto(
    val id: Long = 0,
    val kind: String = "one",          // one / multiple / yesno / sequence / match / short_text / key_numbers
    val text: String = "",
    val points: Int = 1,

    // one/multiple/sequence
    val options: List<String>? = null,

    // one/multiple/yesno/key_numbers -> список правильных индексов (0-based)
    val right: List<Int>? = null,

    // match -> пары [слева, справа]
    val pairs: List<List<String>>? = null,

    // short_text/key_numbers -> допустимые варианты ответов
    val answers: List<String>? = null
)
