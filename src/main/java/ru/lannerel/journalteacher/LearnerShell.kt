package ru.lannerel.journalteacher

import androidx.compose.runtime.Composable

@Composable
fun LearnerShell(vm: MainViewModel, activity: MainActivity?) {
}
