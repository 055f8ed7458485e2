/*
 * Renders the add-account form: a heading, a login field, a masked password field and a submit
 * button. Each keystroke is written straight into the caller's mutable states, so whoever owns
 * those states always holds the current input. The button reads those states and passes a trimmed
 * login and the raw password to the view model. It then clears only the password. The shared busy
 * state disables the button and is also handed to the button-content renderer, so both show the
 * same busy status.
 */
package ru.lannerel.journalteacher

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Keeps no state of its own: every shown value lives in the states passed in, so the caller
 * controls their lifetime and when they are reset.
 */
internal class AddAccountContent(
    private val vm: MainViewModel,
    private val addLogin: MutableState<String>,
    private val addPassword: MutableState<String>,
    private val busy: State<Boolean>
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Column(
            Modifier.padding(top = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Divider(color = line2)
            Spacer(Modifier.height(8.dp))
            Text(
                "Добавить аккаунт",
                color = ink,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = addLogin.value,
                onValueChange = { addLogin.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Логин электронного журнала") },
                singleLine = true
            )
            Spacer(Modifier.height(7.dp))
            OutlinedTextField(
                value = addPassword.value,
                onValueChange = { addPassword.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Пароль электронного журнала") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
            Spacer(Modifier.height(8.dp))
            val vm = vm
            // The button is enabled only when nothing is busy and both fields hold non-whitespace
            // text; for example, a login of "  " keeps it disabled.
            val canAdd = !busy.value && addLogin.value.isNotBlank() && addPassword.value.isNotBlank()
            // Only the login is trimmed; the password is sent exactly as typed. The button's inner
            // content comes from AddAccountButtonContent, which reads the same busy state.
            Button(
                onClick = {
                    vm.addAccount(addLogin.value.trim(), addPassword.value)
                    // The login stays filled in; only the password is cleared
                    addPassword.value = ""
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canAdd,
                colors = ButtonDefaults.buttonColors(containerColor = deep)
            ) { with(AddAccountButtonContent(busy)) { invoke() } }
            Text(
                "Если в текущем аккаунте есть несинхронизированные оценки или уроки, приложение сначала попросит отправить их на сервер.",
                modifier = Modifier.padding(top = 5.dp),
                color = ink3,
                fontSize = 10.sp,
                lineHeight = 14.sp
            )
        }
    }
}
