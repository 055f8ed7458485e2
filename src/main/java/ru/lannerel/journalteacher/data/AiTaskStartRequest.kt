/*
 * Groups a token, pair, topic, grade, level, a list of kinds and a count.
 */
package ru.lannerel.journalteacher.data

data class AiTaskStartRequest(
    val token: String,
    val pair: String,
    val topic: String,
    val grade: String,
    val level: String,
    val kinds: List<String>,
    val count: Int
)
