/*
 * Draws one task card: a title and a joined metadata line on the left, and a three-dot button on
 * the right that opens an action menu. Each menu item closes the menu. Items then either call
 * MainViewModel inside the caller's guard wrapper, or pass the task back by writing it into
 * variantRef or deleteRef, or call onIssueVariants with the task's variant group. The open or
 * closed state of the menu is kept locally for each card.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.lannerel.journalteacher.data.TaskDto

/**
 * Declared on ColumnScope, so it must be called from inside a Column. ai and aiBusy are passed as
 * State objects and read inside the menu, so the AI item updates when they change.
 */
@Composable
internal fun ColumnScope.TaskCardContent(
    task: TaskDto,
    guard: (() -> Unit) -> Unit,
    vm: MainViewModel,
    onOpenBuilder: () -> Unit,
    pair: String,
    groupSizes: Map<String, Int>,
    onIssueVariants: (String) -> Unit,
    ai: State<Boolean>,
    aiBusy: State<Boolean>,
    variantRef: MutableState<TaskDto?>,
    deleteRef: MutableState<TaskDto?>,
) {
    Row(Modifier.padding(start = 12.dp, top = 10.dp, end = 0.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all the width the menu button does not use, so long
        // titles wrap or end in an ellipsis instead of pushing the button off the card.
        Column(Modifier.weight(1f)) {
            Text(
                task.title,
                color = ink,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank parts are filtered out before joining, so no separators are left dangling. For
            // example, topic "Дроби", grade "5", 10 questions, not a sample and a blank label
            // gives "Дроби · 5 · 10 вопр.".
            Text(
                listOf(task.topic, task.grade, "${task.questions} вопр.",
                    if (task.is_sample) "готовый сборник" else "",
                    if (task.variant_label.isNotBlank()) "вариант ${task.variant_label}" else "")
                    .filter { it.isNotBlank() }.joinToString(" · "),
                color = ink3,
                fontSize = 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // remember keeps this flag across recompositions, so the menu stays open while the card
        // redraws.
        var menu by remember { mutableStateOf(false) }
        // The Box places the DropdownMenu next to the icon button.
        Box {
            // Меню действий — три точки, открывается по нажатию.
            IconButton(onClick = { menu = true }) {
                Icon(
                    Icons.Filled.MoreVert, contentDescription = "Действия",
                    tint = Color.White, modifier = Modifier.size(20.dp),
                )
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // 1) Назначение — только выделенной паре (иначе первой непустой)
                    val target = pair.ifBlank {
                        // A pair with no entry in groupSizes counts as 0. If no pair has members,
                        // target stays blank and the assign item is hidden.
                        vm.pairs.value.map { it.key }.firstOrNull { (groupSizes[it] ?: 0) > 0 } ?: ""
                    }
                    if (target.isNotBlank()) {
                        // The label switches between remove and assign by comparing
                        // vm.assignedPair(task) with target. The menu closes right after guard
                        // returns, whether or not guard runs the toggle.
                        DropdownMenuItem(
                            text = { Text(if (vm.assignedPair(task) == target) "Снять с ${vm.pairLabel(target)}" else "Назначить на ${vm.pairLabel(target)}", color = ink) },
                            onClick = { guard { vm.toggleTaskOnPair(task.id, target) }; menu = false },
                        )
                    }
                    // 2) Обновить через ИИ — только когда ИИ доступен
                    if (ai.value) DropdownMenuItem(
                        text = { Text(if (aiBusy.value) "ИИ думает…" else "Обновить через ИИ", color = ink) },
                        enabled = !aiBusy.value,
                        onClick = { menu = false; variantRef.value = task },
                    )
                    // 3) Изменить (открываем редактор)
                    DropdownMenuItem(
                        text = { Text("Изменить", color = ink) },
                        onClick = { guard { vm.editTaskInBuilder(task); onOpenBuilder() }; menu = false },
                    )
                    // 4) Параллельные варианты
                    DropdownMenuItem(
                        text = { Text("Параллельные варианты", color = ink) },
                        onClick = { menu = false; onIssueVariants(task.variant_group) },
                    )
                    // 5) Удалить
                    DropdownMenuItem(
                        text = { Text("Удалить", color = Color(0xFFFF6B6B)) },
                        onClick = { menu = false; deleteRef.value = task },
                    )
            }
        }
    }
}
