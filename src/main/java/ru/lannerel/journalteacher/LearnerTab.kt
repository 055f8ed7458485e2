package ru.lannerel.journalteacher

/**
 * Reordering entries changes each tab's ordinal.
 */
internal enum class LearnerTab {
    DAY,
    MARKS,
    TASKS,
    PROFILE
}
