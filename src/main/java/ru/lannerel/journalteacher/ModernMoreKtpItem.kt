/*
 * Builds a lazy-list entry whose title and subtitle depend on the role state, while its click sets
 * the shared page state to "ktp" whatever the role is.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class ModernMoreKtpItem(
    private val page: MutableState<String>,
    private val role: State<String>,
) {
    @Composable
    fun LazyItemScope.ModernMoreKtpItem() {
        val icon = Icons.Outlined.FactCheck
        // Reading role.value during composition means a role change recomposes this entry with the
        // other text. Only the exact string "admin" selects the first variant; every other value
        // selects the second.
        val title = if (role.value == "admin") "\u041a\u0422\u041f: \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0438 \u043e\u0442\u0441\u0442\u0430\u0432\u0430\u043d\u0438\u044f" else "\u041a\u0422\u041f"
        val subtitle = if (role.value == "admin") "\u041f\u043b\u0430\u043d\u044b \u043d\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0435 \u00b7 \u0443\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c \u0438\u043b\u0438 \u0432\u0435\u0440\u043d\u0443\u0442\u044c \u00b7 \u0445\u043e\u0434 \u043f\u0440\u043e\u0445\u043e\u0436\u0434\u0435\u043d\u0438\u044f" else "\u041c\u043e\u0438 \u043F\u043B\u0430\u043D\u044B \u00B7 \u0445\u043E\u0434 \u043F\u0440\u043E\u0445\u043E\u0436\u0434\u0435\u043D\u0438\u044F \u00B7 \u043E\u0442\u043F\u0440\u0430\u0432\u0438\u0442\u044C \u043D\u0430 \u043F\u0440\u043E\u0432\u0435\u0440\u043A\u0443"
        // Unlike the check and tasks entries, no view model call comes before the page switch.
        NativeMenuCard(icon, title, subtitle, onClick = { page.value = "ktp" })
    }
}
