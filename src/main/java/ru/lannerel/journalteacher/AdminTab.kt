package ru.lannerel.journalteacher

/**
 * Visible only inside this file; unlike AppTab, entries carry no display title.
 */
private enum class AdminTab { OVERVIEW, JOURNALS, RESULTS, TOOLS, MANAGE }
