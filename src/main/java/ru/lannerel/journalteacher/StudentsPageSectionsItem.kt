/*
 * Lazy-list item with a card about diary access and a two-step action that creates logins. The
 * shared confirm-reset flag switches the chip row between one start chip and a confirm/cancel
 * pair. Confirming clears the flag and asks the view model to reset credentials for the current
 * class id. The result callback then writes a message into the error state and reloads the
 * students. Every chip is disabled while the view model reports loading.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.lannerel.journalteacher.data.StudentsResponse

/**
 * withoutAccess is used only inside the confirm chip's text.
 */
internal class StudentsPageSectionsItem(
    private val vm: MainViewModel,
    private val d: StudentsResponse,
    private val classIdState: MutableLongState,
    private val withoutAccess: Int,
    private val errorState: MutableState<String?>,
    private val dataState: MutableState<StudentsResponse?>,
    private val confirmResetState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) { StudentsPageSectionsItemBody(scope) }

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    private fun StudentsPageSectionsItemBody(scope: LazyItemScope) {
        SectionCard(Modifier.fillMaxWidth()) {
            Text("Доступы в дневник", color = deep, fontWeight = FontWeight.Bold)
            Text(
                "У каждого ученика два входа: свой и родительский. Оба видят только оценки этого ребёнка.",
                color = ink3, fontSize = 11.sp, lineHeight = 15.sp,
            )
            Spacer(Modifier.height(8.dp))

            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The chips appear only when editing is allowed and the student list is non-null
                // and non-empty; otherwise the row stays empty.
                if (d.can_edit && (d.students?.isNotEmpty() == true)) {
                    // The first press only sets the confirm flag, and the reset call happens only
                    // from the confirm chip.
                    if (confirmResetState.value) {
                        // The callback maps err as follows: a String is shown as is, and an empty
                        // List gives the note about where the passwords appear. Anything else,
                        // including a non-empty list or null, gives the generic failure text.
                        Chip(
                            text = "Будет создано $withoutAccess логинов с паролями — подтвердить",
                            selected = true, enabled = !vm.loading,
                            onClick = {
                                confirmResetState.value = false
                                vm.resetStudentsCredentials(classIdState.longValue) { err ->
                                    errorState.value = if (err is String) err else if (err is List<*> && err.isEmpty()) "Созданные пароли появятся в разделе «Логины и пароли»." else "Не удалось создать логины"
                                    // The reload runs after every reset result, success or
                                    // failure, and uses the class id read when the callback runs.
                                    vm.loadStudents(classIdState.longValue)
                                }
                            },
                        )
                        // Cancel clears the flag without calling the view model.
                        Chip(
                            text = "Отмена",
                            selected = false, enabled = !vm.loading,
                            onClick = { confirmResetState.value = false },
                        )
                    } else {
                        Chip(
                            text = "Создать логины для учеников и родителей",
                            selected = false, enabled = !vm.loading,
                            onClick = { confirmResetState.value = true },
                        )
                    }
                }
            }
        }
    }
}
