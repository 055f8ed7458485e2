/*
 * Shows the menu card for teacher substitutions and lesson cancellations through NativeMenuCard;
 * tapping it writes the key "changes" into the page state supplied by the caller.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.ChangesMenuItem(page: MutableState<String>) = NativeMenuCard(
    icon = Icons.Outlined.SwapHoriz,
    title = "Замены и отмены",
    detail = "Заменить учителя · отменить урок · вернуть как было",
    onClick = { page.value = "changes" },
)
