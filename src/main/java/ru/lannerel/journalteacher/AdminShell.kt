package ru.lannerel.journalteacher

import androidx.compose.runtime.Composable

@Composable
fun AdminShell(vm: MainViewModel) {
}
