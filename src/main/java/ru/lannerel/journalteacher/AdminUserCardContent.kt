/*
 * Renders one admin-list user as two rows inside the caller's column. The composable changes no
 * data itself. Its controls only write the chosen user into caller-owned state holders (toggleFor,
 * resetFor, password), so a caller watching those holders carries out the action.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.lannerel.journalteacher.data.AdminUserDto

// Card body for one user in the admin list: info row with an active switch, then last login and password reset.
@Composable
internal fun ColumnScope.AdminUserCardContent(user: AdminUserDto, viewModel: MainViewModel, toggleFor: MutableState<AdminUserDto?>, resetFor: MutableState<AdminUserDto?>, password: MutableState<String>) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Avatar circle tinted with the role colour at 14% opacity.
            Surface(Modifier.size(38.dp), shape = CircleShape, color = roleColor(user.role).copy(alpha = .14f)) { AdminUserAvatar(user) }
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the name column all the leftover width, which keeps the switch at
            // the row's end. The third line appears only when student_name is non-blank, and a
            // blank class_name is filtered out before joining, so ("A", "") shows "A".
            Column(Modifier.weight(1f)) { Text(user.name, color = ink, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis); Text("${roleName(user.role)} · ${user.login}", color = ink3, fontSize = 10.sp); if (user.student_name.isNotBlank()) Text(listOf(user.student_name, user.class_name).filter { it.isNotBlank() }.joinToString(" · "), color = deep3, fontSize = 10.sp) }
            // The new checked value is ignored; the handler only records the user in toggleFor.
            // The switch is disabled when this user's id equals the stored prefs userId.
            Switch(checked = user.active, onCheckedChange = remember(user) { { _ -> toggleFor.value = user } }, enabled = user.id != viewModel.repo.prefs.userId)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // A blank last_login shows a fixed "not yet logged in" text instead.
            Text(if (user.last_login.isBlank()) "Ещё не входил" else "Последний вход: ${user.last_login}", color = ink3, fontSize = 9.sp)
            // The password holder is cleared in the same handler that records resetFor.
            TextButton(onClick = remember(user) { { resetFor.value = user; password.value = "" } }) { Icon(Icons.Default.LockReset, null, tint = amber); Text("Пароль") }
        }
    }
