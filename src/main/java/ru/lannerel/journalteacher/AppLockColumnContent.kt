/*
 * Renders the lock-screen body: a lock icon, the user name, PIN dots moved sideways by the shake
 * animation's current value, a status line, a number pad and an optional fingerprint button. The
 * caller owns the pin, invalid, lockedSeconds and hint holders, and this composable only reads and
 * writes them. The view model judges each PIN attempt.
 */
package ru.lannerel.journalteacher

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---- Lock screen content ----
@Composable
internal fun ColumnScope.AppLockColumnContent(
    vm: MainViewModel,
    shake: Animatable<Float, AnimationVector1D>,
    activity: MainActivity?,
    pin: MutableState<String>,
    invalid: MutableState<Boolean>,
    lockedSeconds: MutableIntState,
    hint: MutableState<String>,
    biometricEnabled: State<Boolean>,
) {
    Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Outlined.Lock, null, Modifier.size(38.dp), tint = deep3)
        Spacer(Modifier.height(10.dp))
        Text("Журнал заблокирован", color = deep, fontSize = 24.sp, fontFamily = FontFamily.Serif, fontWeight = FontWeight.SemiBold)
        Text(vm.repo.prefs.userName, color = ink3, fontSize = 12.sp)
        Spacer(Modifier.height(18.dp))

        // PIN dots with shake
        Box(Modifier.graphicsLayer { translationX = shake.value }) {
            // The 8 matches the eight-digit cap enforced in onDigit.
            PinDots(pin.value, 8, invalid.value)
        }

        // Status
        val status = when {
            // A running lockout outranks any hint. For example, with lockedSeconds at 30 the wait
            // message shows even if a wrong-PIN hint is still set.
            lockedSeconds.intValue > 0 -> "Слишком много попыток. Подождите ${lockedSeconds.intValue} с"
            hint.value.isNotBlank() -> hint.value
            else -> ""
        }
        // An empty status collapses the line, so no gap is left below the dots.
        AnimatedVisibility(status.isNotBlank()) {
            Text(status, color = warn, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        }
        Spacer(Modifier.height(16.dp))

        // Digits are ignored during a lockout or once eight are entered, and any digit or
        // backspace press clears the invalid flag. Submit acts only with four to eight digits and
        // no lockout.
        NumberPad(
            onDigit = {
                if (lockedSeconds.intValue == 0 && pin.value.length < 8) pin.value += it
                invalid.value = false
            },
            onBackspace = {
                if (pin.value.isNotEmpty()) pin.value = pin.value.dropLast(1)
                invalid.value = false
            },
            onSubmit = {
                if (pin.value.length >= 4 && lockedSeconds.intValue == 0) {
                    when (val r = vm.unlockWithPin(pin.value)) {
                        is PinResult.Ok -> hint.value = ""
                        is PinResult.Wrong -> {
                            invalid.value = true
                            hint.value = "Неверный PIN. Осталось попыток: ${r.attemptsLeft}"
                        }
                        is PinResult.Locked -> {
                            // Setting a positive lockedSeconds switches the status to the
                            // countdown and blocks new digits and submits until it is back at
                            // zero.
                            invalid.value = true; lockedSeconds.intValue = r.seconds
                        }
                        is PinResult.LoggedOut -> {}
                    }
                    // The entry is cleared after every evaluated attempt, whatever the result.
                    pin.value = ""
                }
            },
        )

        // A null activity hides the button, as does a disabled setting.
        if (biometricEnabled.value && activity?.canUseBiometrics() == true) {
            Spacer(Modifier.height(8.dp))
            // The callback given to showBiometricPrompt calls vm.unlockBiometric.
            TextButton(onClick = { activity.showBiometricPrompt { vm.unlockBiometric() } }) {
                Text("Отпечаток пальца")
            }
        }
    }
}
