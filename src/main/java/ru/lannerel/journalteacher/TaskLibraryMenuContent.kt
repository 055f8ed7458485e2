/*
 * Renders the dropdown menu items for one library task and wires each item to the view model or to
 * state holders owned by the caller. The caller builds an instance with the task, callbacks and
 * shared states, then calls it inside a menu's column scope. Every click first sets menu to false;
 * the edit, copy and AI actions then run inside guard, while issuing variants and deletion skip
 * it. Which items appear depends on ai, the task's question count and the size of its variant
 * group.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import ru.lannerel.journalteacher.data.TaskDto

/**
 * Holds no state of its own; menu, variantRef and deleteRef are written here and read by whoever
 * owns them.
 */
internal class TaskLibraryMenuContent(
    private val guard: (() -> Unit) -> Unit,
    private val vm: MainViewModel,
    private val t: TaskDto,
    private val onOpenBuilder: () -> Unit,
    private val pair: String,
    private val groupSizes: Map<String, Int>,
    private val onIssueVariants: (String) -> Unit,
    private val menu: MutableState<Boolean>,
    private val ai: State<Boolean?>,
    private val aiBusy: State<Boolean>,
    private val variantRef: MutableState<TaskDto?>,
    private val deleteRef: MutableState<TaskDto?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Each onClick is wrapped in remember, so the lambda is rebuilt only when one of its
        // listed keys changes.
        androidx.compose.material3.DropdownMenuItem(
            text = { Text("Редактировать") },
            onClick = remember(guard, vm, t, onOpenBuilder) {
                {
                    menu.value = false
                    // The action is passed to guard as a block, and guard decides whether and when
                    // it runs.
                    guard {
                        vm.copyTaskToMine(t.id, onOpenBuilder)
                    }
                }
            },
            leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
        )
        androidx.compose.material3.DropdownMenuItem(
            text = { Text("Копировать в «Мои»") },
            onClick = remember(guard, vm, t, onOpenBuilder) {
                {
                    menu.value = false
                    guard {
                        vm.copyTaskToMine(t.id, onOpenBuilder)
                    }
                }
            },
            leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) },
        )
        // Пункт скрыт, только если ИИ явно выключен
        if (ai.value != false && t.questions > 0) {
            // While aiBusy is true the item stays visible but disabled.
            val aiReady = !aiBusy.value
            androidx.compose.material3.DropdownMenuItem(
                text = { Text("Вариант с ИИ") },
                onClick = remember(guard, t, vm, pair) {
                    {
                        menu.value = false
                        guard {
                            // The task is recorded in variantRef before startAiVariant is called,
                            // so readers of variantRef can tell which task the variant belongs to.
                            variantRef.value = t
                            vm.startAiVariant(t.id, pair)
                        }
                    }
                },
                leadingIcon = { Icon(Icons.Default.Star, contentDescription = null) },
                enabled = aiReady,
            )
        }
        // Выдача вариантов — только для группы из двух и более заданий
        val groupCount = groupSizes[t.variant_group] ?: 0
        // A group missing from groupSizes counts as 0 and hides the item. For example, a group of
        // 3 tasks shows it, while a group of 1 does not.
        if (groupCount >= 2) {
            androidx.compose.material3.DropdownMenuItem(
                text = { Text("Выдать варианты") },
                onClick = remember(onIssueVariants, t) {
                    {
                        menu.value = false
                        onIssueVariants(t.variant_group)
                    }
                },
                leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) },
            )
        }
        androidx.compose.material3.DropdownMenuItem(
            text = { Text("Удалить") },
            onClick = remember(t) {
                {
                    menu.value = false
                    // Nothing is removed here; the task is only recorded in deleteRef.
                    deleteRef.value = t
                }
            },
            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
        )
    }
}
