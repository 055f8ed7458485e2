package ru.lannerel.journalteacher.data

/** Ответ по дню: пробелы, КТП, несданные работы и сводка по школе. */
data class DayResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val date: String = "",
    val title: String = "",
    val is_today: Boolean = false,
    val school_day: Boolean = true,
    val gaps: List<DayGapDto> = emptyList(),
    val ktp: List<DayKtpDto> = emptyList(),
    val pending_works: Int = 0,
    val works: List<DayWorkDto> = emptyList(),
    val school: DaySchoolDto? = null,
)
