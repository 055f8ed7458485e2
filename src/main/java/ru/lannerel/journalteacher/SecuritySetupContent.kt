/*
 * Renders a two-step PIN setup screen inside a column: a lock icon, a heading and hint that switch
 * between first entry and confirmation, dots for the typed digits, a number pad, an optional
 * fingerprint switch and a skip button. All input state lives in the MutableState parameters, so
 * the caller owns it and it persists across recompositions. NumberPad feeds digits into current.
 * The first confirm moves the PIN into first and clears current. A second, matching confirm calls
 * vm.enableAppLock.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * confirmStage is false while the user types the first PIN and true while confirming it. mismatch
 * marks a failed confirmation, and useBio holds the fingerprint switch position.
 */
@Composable
fun ColumnScope.SecuritySetupContent(
    vm: MainViewModel,
    bioAvailable: Boolean,
    confirmStage: MutableState<Boolean>,
    current: MutableState<String>,
    mismatch: MutableState<Boolean>,
    first: MutableState<String>,
    useBio: MutableState<Boolean>
) {
    Column(Modifier.padding(20.dp), Arrangement.Top, Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Outlined.Lock,
                        contentDescription = null,
                        modifier = Modifier.size(38.dp),
                        tint = deep3
                    )
                    Spacer(Modifier.height(10.dp))
                    // The heading and the hint below it both follow confirmStage, so they flip as
                    // soon as the first PIN is accepted.
                    Text(
                        if (confirmStage.value) "Повторите PIN" else "Защитить журнал",
                        color = deep,
                        fontSize = 25.sp,
                        fontFamily = FontFamily.Serif,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        if (confirmStage.value) "Введите тот же PIN ещё раз" else "После входа можно включить локальный PIN. Он работает даже без интернета.",
                        Modifier.padding(top = 5.dp),
                        color = ink3,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(18.dp))
                    // The 8 passed here matches the length cap enforced in onDigit.
                    PinDots(current.value, 8, mismatch.value)
                    if (mismatch.value) Text(
                        "PIN не совпадает",
                        Modifier.padding(top = 6.dp),
                        color = bad,
                        fontSize = 11.sp
                    )
                    Spacer(Modifier.height(16.dp))
                    // Digits beyond the eighth are dropped silently. Any keypress clears mismatch,
                    // so the error line disappears once the user starts typing again.
                    val onDigit = remember {
                        { digit: String ->
                            if (current.value.length < 8) current.value += digit
                            mismatch.value = false
                        }
                    }
                    val onDelete = remember {
                        {
                            // Deleting on an empty entry changes nothing except clearing mismatch.
                            if (current.value.isNotEmpty()) current.value = current.value.dropLast(1)
                            mismatch.value = false
                        }
                    }
                    // First entry is stored, the second one must match it before the lock is enabled
                    val onConfirm = remember(vm, bioAvailable) {
                        {
                            // Confirm does nothing below 4 digits, so accepted PINs are 4 to 8
                            // digits long; for example, "123" plus confirm leaves every state
                            // unchanged.
                            if (current.value.length >= 4) {
                                if (!confirmStage.value) {
                                    // The first entry is kept in first and the field is cleared
                                    // for the repeat entry.
                                    first.value = current.value
                                    current.value = ""
                                    confirmStage.value = true
                                } else if (current.value == first.value) {
                                    // Fingerprint unlock is requested only when the switch is on
                                    // and biometrics are available. With useBio true but
                                    // bioAvailable false, false is passed.
                                    vm.enableAppLock(current.value, useBio.value && bioAvailable)
                                } else {
                                    // On mismatch, only the second entry is wiped. confirmStage
                                    // stays true and first is kept, so the user retries just the
                                    // confirmation.
                                    current.value = ""
                                    mismatch.value = true
                                }
                            }
                        }
                    }
                    NumberPad(onDigit, onDelete, onConfirm)
                    Spacer(Modifier.height(12.dp))
                    // The fingerprint switch appears only when bioAvailable is true, though useBio
                    // keeps whatever value the caller gave it.
                    if (bioAvailable) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            Switch(checked = useBio.value, onCheckedChange = { useBio.value = it })
                            Spacer(Modifier.width(8.dp))
                            Icon(
                                Icons.Outlined.Fingerprint,
                                contentDescription = null,
                                modifier = Modifier.size(19.dp),
                                tint = deep3
                            )
                            Spacer(Modifier.width(5.dp))
                            Text("Разблокировка отпечатком", color = ink2, fontSize = 12.sp)
                        }
                    }
                    // The skip handler is remembered per vm, so the same callback is reused across
                    // recompositions until the view model changes.
                    val onSkip = remember(vm) { SecuritySetupDismiss(vm) }
        TextButton(onClick = onSkip) { Text("Не сейчас", color = ink2) }
    }
}
