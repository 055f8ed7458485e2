/*
 * Carries a token with a class_id and a period, each of which is 0 unless given.
 */
package ru.lannerel.journalteacher.data

data class MyClassRequest(
    val token: String,
    val class_id: Long = 0,
    val period: Long = 0,
)
