/*
 * Holds one job's state and results. Every property has a default, so an instance can be built
 * with only some fields set.
 */
package ru.lannerel.journalteacher.data

data class AiJobDto(
    val job_id: Long = 0,
    val kind: String? = null,
    val status: String? = null,
    val seconds: Int = 0,
    val who: String? = null,
    val error: String? = null,
    val title: String? = null,
    val topic: String? = null,
    val grade: String? = null,
    val pair: String? = null,
    val questions: List<QItemDto>? = null,
    val raw: String? = null,
    val mode: String? = null,
    val lesson_id: Long = 0,
    val common: String? = null,
    val individual: List<IndividualHwDto>? = null,
    val variant_group: String? = null,
    val variant_label: String? = null
)
