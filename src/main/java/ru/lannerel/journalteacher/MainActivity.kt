package ru.lannerel.journalteacher

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.delay

class MainActivity : FragmentActivity() {
    // A factory of this application: the shared AndroidViewModelFactory.getInstance keeps the first application it saw.
    val vm: MainViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { JournalRoot(vm, this) }
    }

    override fun onStart() {
        super.onStart()
        vm.onAppForeground()
        vm.reportWorkPresence(false)
    }

    override fun onStop() {
        vm.onAppBackground()
        vm.reportWorkPresence(true)
        super.onStop()
    }

    /** The device has a fingerprint reader and a fingerprint (or another strong enough biometric) is enrolled. */
    fun canUseBiometrics(): Boolean = packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) &&
        BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS

    fun showBiometricPrompt(onSuccess: () -> Unit) {
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
        })
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Вход в журнал")
                .setNegativeButtonText("PIN-код")
                .build()
        )
    }
}

/** The root: login, lock, security setup or the shell for the user's role. */
@Composable
fun JournalRoot(vm: MainViewModel, activity: MainActivity?) {
    val loggedIn by vm.loggedIn.collectAsState()
    val locked by vm.appLocked.collectAsState()
    val setupPending by vm.securitySetupPending.collectAsState()
    val role by vm.userRole.collectAsState()
    val message by vm.message.collectAsState()
    val update by vm.appUpdate.collectAsState()
    MaterialTheme(colorScheme = lightColorScheme(primary = deep, secondary = deep3)) {
        Surface(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxSize()) {
                when {
                    !loggedIn -> LoginScreen(vm)
                    locked -> AppLockScreen(vm, activity)
                    setupPending -> SecuritySetupScreen(vm, activity)
                    role == "teacher" -> TeacherShell(vm)
                    role == "admin" -> AdminShell(vm)
                    else -> LearnerShell(vm, activity)
                }
                message?.let { text ->
                    // Closes by itself after a few seconds, as a snackbar does; OK closes it at once.
                    LaunchedEffect(text) { delay(4_000); vm.clearMessage() }
                    Snackbar(
                        Modifier.align(Alignment.BottomCenter).padding(12.dp),
                        action = {
                            TextButton(onClick = vm::clearMessage, colors = ButtonDefaults.textButtonColors(contentColor = softBlue)) { Text("OK") }
                        },
                    ) { Text(text) }
                }
            }
            update?.let { info ->
                AlertDialog(
                    onDismissRequest = vm::skipAppUpdate,
                    title = { Text("Доступна версия ${info.version}") },
                    text = { Text("Вышло обновление приложения${info.updated?.let { " ($it)" }.orEmpty()}.") },
                    confirmButton = {
                        TextButton(onClick = {
                            (info.url ?: info.page)?.let { activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
                        }) { Text("Обновить") }
                    },
                    dismissButton = { TextButton(onClick = vm::skipAppUpdate) { Text("Пропустить") } },
                )
            }
        }
    }
}

@Composable
fun LoginScreen(vm: MainViewModel) {
    val busy by vm.busy.collectAsState()
    val login = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Электронный журнал", style = MaterialTheme.typography.headlineSmall, color = deep)
        OutlinedTextField(login.value, { login.value = it }, Modifier.fillMaxWidth(), label = { Text("Логин") }, singleLine = true)
        OutlinedTextField(
            password.value, { password.value = it }, Modifier.fillMaxWidth(),
            label = { Text("Пароль") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        Button(
            onClick = { vm.login(login.value.trim(), password.value) },
            enabled = !busy && login.value.isNotBlank() && password.value.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (busy) CircularProgressIndicator(Modifier.padding(2.dp)) else Text("Войти")
        }
    }
}
