package ru.lannerel.journalteacher

import androidx.compose.runtime.Composable

@Composable
fun ModernMoreScreen(vm: MainViewModel) {
}
