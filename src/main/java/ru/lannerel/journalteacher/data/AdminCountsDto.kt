/*
 * Holds nine totals, each defaulting to 0, so AdminCountsDto() gives an all-zero record.
 */
package ru.lannerel.journalteacher.data

data class AdminCountsDto(
    val classes: Int = 0,
    val students: Int = 0,
    val subjects: Int = 0,
    val teachers: Int = 0,
    val admins: Int = 0,
    val student_accounts: Int = 0,
    val parent_accounts: Int = 0,
    val lessons: Int = 0,
    val marks: Int = 0,
)
