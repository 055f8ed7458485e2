package ru.lannerel.journalteacher

import androidx.compose.runtime.Composable

@Composable
fun AppLockScreen(vm: MainViewModel, activity: MainActivity?) {
}

@Composable
fun SecuritySetupScreen(vm: MainViewModel, activity: MainActivity?) {
}
