/*
 * Defines the app's main tabs, each with its Russian display title.
 */
package ru.lannerel.journalteacher

enum class AppTab(val title: String) {
    TODAY("Сегодня"), JOURNAL("Журнал"), RESULTS("Результаты"), MORE("Ещё")
}
