/*
 * Holds a token and a pair string, neither with a default.
 */
package ru.lannerel.journalteacher.data

data class TasksRequest(val token: String, val pair: String)
