package ru.lannerel.journalteacher

/**
 * Unlike AppTab, entries carry no display title.
 */
internal enum class AdminTab { OVERVIEW, JOURNALS, RESULTS, TOOLS, MANAGE }
