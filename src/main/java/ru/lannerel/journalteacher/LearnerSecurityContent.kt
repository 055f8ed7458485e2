/*
 * Shows the accounts saved on the device, with a tag on the active one and a switch button on each
 * of the others, followed by a form that adds another account. All state comes from the caller.
 * The function reads the account list and the busy flag, and writes only into the two text-field
 * states. Switching and adding are handed to the view model, and both controls are disabled while
 * busy is true.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lannerel.journalteacher.data.SavedAccount

@Composable
internal fun ColumnScope.LearnerSecurityContent(
    pwMask: PasswordVisualTransformation,
    vm: MainViewModel,
    accounts: State<List<SavedAccount>>,
    busy: State<Boolean>,
    addLogin: MutableState<String>,
    addPassword: MutableState<String>
) {
    Text("Аккаунты на этом телефоне", color = deep, fontWeight = FontWeight.Bold)
    Text("Например, дневники двух детей — переключение в одно касание.", color = ink3, fontSize = 11.sp)
    // Builds one row per saved account, in list order. An empty list leaves only the headings and
    // the add form.
    accounts.value.forEach { a ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                // A name that is empty or only whitespace falls back to the login, so every row
                // has a title.
                val name = a.name.ifBlank { a.login }
                Text(name, color = ink, fontWeight = FontWeight.SemiBold)
                Text(a.login, color = ink3, fontSize = 11.sp)
            }
            // The active account is the one whose userId matches the userId in the repository
            // prefs. Only the other accounts get the switch button.
            if (a.userId == vm.repo.prefs.userId)
                Tag("сейчас", good, goodBg)
            else
                TextButton(onClick = { vm.switchAccount(a.userId) }, enabled = !busy.value) { Text("Сюда") }
        }
    }
    Spacer(Modifier.height(6.dp))
    OutlinedTextField(addLogin.value, { addLogin.value = it }, Modifier.fillMaxWidth(), label = { Text("Логин нового аккаунта") }, singleLine = true)
    OutlinedTextField(
        addPassword.value, { addPassword.value = it }, Modifier.fillMaxWidth(),
        label = { Text("Пароль") }, visualTransformation = pwMask, singleLine = true
    )
    // The button is enabled only when not busy and both fields hold non-whitespace text. A login
    // of "  " keeps it disabled.
    OutlinedButton(
        {
            // The login is trimmed but the password is passed as typed. The password is cleared
            // once the call returns, whatever the outcome, and the login stays filled in.
            vm.addAccount(addLogin.value.trim(), addPassword.value)
            addPassword.value = ""
        },
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        enabled = !busy.value && addLogin.value.isNotBlank() && addPassword.value.isNotBlank()
    ) { Text("Войти и добавить") }

}
