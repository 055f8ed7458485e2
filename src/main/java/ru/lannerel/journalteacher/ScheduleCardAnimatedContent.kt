/*
 * Renders the edit form of a schedule card: two text fields and a row of actions, all reading and
 * writing MutableState objects that the caller owns, so the caller sees every keystroke and flag
 * change. Typing updates topic and homework directly. Cancel copies the lesson's stored values
 * back, and Save passes trimmed copies to onSave; both then set editing to false. The left-hand
 * button either only raises confirmDelete, leaving deletion to whatever observes that flag, or
 * closes the editor and calls onCard.
 */
package ru.lannerel.journalteacher

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.lannerel.journalteacher.data.ScheduleLessonDto

/**
 * Keeps no state of its own and only holds the given states and callbacks, so the caller must read
 * the same MutableState instances it passed in.
 */
internal class ScheduleCardAnimatedContent(
    private val topic: androidx.compose.runtime.MutableState<String>,
    private val homework: androidx.compose.runtime.MutableState<String>,
    private val deletable: Boolean,
    private val confirmDelete: androidx.compose.runtime.MutableState<Boolean>,
    private val editing: androidx.compose.runtime.MutableState<Boolean>,
    private val onCard: () -> Unit,
    private val lesson: ScheduleLessonDto,
    private val onSave: (String, String) -> Unit,
) {
    /**
     * As an operator extension on AnimatedVisibilityScope, it can be called only where such a
     * scope is the receiver, for example inside an AnimatedVisibility content lambda.
     */
    @Composable
    internal operator fun AnimatedVisibilityScope.invoke() {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each edit is written straight into the shared topic state, which this field
                    // then reads back as its value on recomposition.
                    OutlinedTextField(
                        value = topic.value,
                        onValueChange = { topic.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Тема") },
                    )

                    Spacer(Modifier.height(7.dp))

                    OutlinedTextField(
                        value = homework.value,
                        onValueChange = { homework.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Дз") },
                        minLines = 2,
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // When deletable is true, pressing only sets confirmDelete; nothing is
                        // removed here and editing stays true.
                        if (deletable) {
                            TextButton(
                                onClick = { confirmDelete.value = true },
                                colors = ButtonDefaults.textButtonColors(contentColor = bad),
                            ) { Text("Удалить") }
                        } else {
                            TextButton(onClick = {
                                editing.value = false
                                onCard()
                            }) { Text("×") }
                        }

                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Cancel discards drafts by reloading lesson.topic and
                            // lesson.homework, so the restored text is whatever the lesson object
                            // held when this class was built.
                            TextButton(
                                onClick = {
                                topic.value = lesson.topic
                                homework.value = lesson.homework
                                editing.value = false
                            }
                            ) { Text("Отмена") }

                            // Values are trimmed only for onSave, so "  Ch. 3 " is saved as "Ch.
                            // 3"; the topic and homework states keep the untrimmed text.
                            Button(
                                onClick = {
                                    onSave(topic.value.trim(), homework.value.trim())
                                    editing.value = false
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = deep),
                            ) { Text("Сохранить") }
                        }
                    }
                }
    }
}
