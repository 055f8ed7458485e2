/*
 * Pairs a task id with its title to describe one task option for checks.
 */
package ru.lannerel.journalteacher.data

data class CheckTaskOptionDto(val id: Long, val title: String)
