package ru.lannerel.journalteacher.data

// IssueResultRowDto — одна строка результатов выдачи.
//   * поля со значением по умолчанию — чтобы разбор ответа не падал
//     на отсутствии ключа;
//   * in_journal — nullable (null = значения нет);
//   * attempts — список попыток, см. IssueAttemptDto.
data class IssueResultRowDto(
    val student_id: Long,
    val name: String,
    val done: Boolean,
    val percent: Int = 0,
    val mark: String = "",
    val attempts_done: Int = 0,
    val finished: String = "",
    val score: Double = 0.0,
    val max_score: Double = 0.0,
    val duration: String = "",
    val late: Boolean = false,
    val risk_label: String = "",
    val risk_detail: String = "",
    val submission_id: Long = 0,
    val attempts: List<IssueAttemptDto> = emptyList(),
    val in_journal: String? = null,
)
