package ru.lannerel.journalteacher

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

@Composable
fun AppLockScreen(vm: MainViewModel, activity: MainActivity?) {
    val pin = remember { mutableStateOf("") }
    val invalid = remember { mutableStateOf(false) }
    val lockedSeconds = remember { mutableIntStateOf(0) }
    val hint = remember { mutableStateOf("") }
    val shake = remember { Animatable(0f) }
    val biometricEnabled = vm.biometricEnabled.collectAsState()
    LaunchedEffect(invalid.value) {
        if (invalid.value) for (x in listOf(18f, -14f, 10f, -6f, 0f)) shake.animateTo(x, tween(50))
    }
    LaunchedEffect(lockedSeconds.intValue) {
        if (lockedSeconds.intValue > 0) {
            delay(1000)
            lockedSeconds.intValue -= 1
        }
    }
    Column(
        Modifier.fillMaxSize().background(surface2).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppLockColumnContent(vm, shake, activity, pin, invalid, lockedSeconds, hint, biometricEnabled)
    }
}

@Composable
fun SecuritySetupScreen(vm: MainViewModel, activity: MainActivity?) {
    val bioAvailable = remember(activity) { activity?.canUseBiometrics() == true }
    val confirmStage = remember { mutableStateOf(false) }
    val current = remember { mutableStateOf("") }
    val mismatch = remember { mutableStateOf(false) }
    val first = remember { mutableStateOf("") }
    val useBio = remember { mutableStateOf(bioAvailable) }
    Column(
        Modifier.fillMaxSize().background(surface2).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SecuritySetupContent(vm, bioAvailable, confirmStage, current, mismatch, first, useBio)
    }
}
