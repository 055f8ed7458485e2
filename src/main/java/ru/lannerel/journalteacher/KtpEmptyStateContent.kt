/*
 * Shows an empty-state placeholder whose title and subtitle depend on the current tab value.
 */
package ru.lannerel.journalteacher

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun KtpEmptyStateContent(tab: MutableState<String>) {
    // Any tab other than "mine" or "review" gets the "mine" title with an empty subtitle, and only
    // "mine" has subtitle text.
    EmptyState(Icons.Outlined.FactCheck, when (tab.value) { "mine" -> "Планов пока нет"; "review" -> "Нет планов на проверке"; else -> "Планов пока нет" }, when (tab.value) { "mine" -> "Когда вы загрузите КТП на сайте, здесь будет виден ход прохождения."; "review" -> ""; else -> "" })
}
