package ru.lannerel.journalteacher

/**
 * File-private; reordering entries changes each tab's ordinal.
 */
private enum class LearnerTab {
    DAY,
    MARKS,
    TASKS,
    PROFILE
}
