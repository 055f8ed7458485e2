package ru.lannerel.journalteacher

import androidx.compose.runtime.Composable

@Composable
fun JournalScreen(vm: MainViewModel) {
}
