/*
 * Draws the task builder's action area: an animated problems notice above a row with an add button
 * and a wide save button. What it shows depends on caller-owned states (showErrors, draft, busy,
 * addOpen), which are read during composition, so changes to them recompose it. When problems
 * exist, saving takes two presses: the first reveals the errors and scrolls to them, the second
 * saves through the view model.
 */
package ru.lannerel.journalteacher

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; every mutable value is owned by the caller and passed in. problems is
 * a plain count captured at construction, so showing an updated count needs a new instance.
 */
internal class TaskBuilderColumnContent(
    private val problems: Int,
    private val showErrors: MutableState<Boolean>,
    private val draft: MutableState<TaskDraft>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val vm: MainViewModel,
    private val onSaved: (Long) -> Unit,
    private val addOpen: MutableState<Boolean>,
    private val busy: State<Boolean>,
) : @Composable () -> Unit {

@Composable
override fun invoke() {

        Column(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The notice appears only once errors have been revealed and the count is positive;
            // with problems = 0 it stays hidden even after a reveal.
            AnimatedVisibility(visible = showErrors.value && problems > 0) {
                with(TaskBuilderProblemsNotice(problems)) { Content() }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Only raises addOpen; opening anything is left to whatever observes that shared
                // flag.
                OutlinedButton(
                    onClick = { addOpen.value = true },
                    modifier = Modifier.height(48.dp)
                ) { Icon(Icons.AutoMirrored.Filled.List, contentDescription = null) }
                // Enabled only when not busy and when at least one question has a null problem(),
                // so a draft in which every question has a problem reaches neither branch.
                // Example: with problems = 2 and showErrors false, the first press reveals the
                // errors and scrolls, and the second press saves despite the problems.
                Button(
                    onClick = {
                        // The first press with problems only reveals the errors and scrolls to the first one.
                        if (problems > 0 && !showErrors.value) {
                            showErrors.value = true
                            val first = draft.value.questions.indexOfFirst { it.problem() != null }
                            // indexOfFirst gives -1 when no question reports a problem, even if
                            // problems is positive, so in that case no scroll is started.
                            if (first >= 0) {
                                // Scrolling suspends, so it runs in the caller's scope rather than
                                // inside the click handler; the question index and the draft are
                                // passed along.
                                scope.launch { taskBuilderScrollToItem(listState, first, draft) }
                            }
                        } else {
                            // Reached when there are no problems or they are already shown; the
                            // saved id is widened with toLong before it reaches onSaved.
                            vm.saveDraft(draft.value) { id -> onSaved(id.toLong()) }
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    enabled = !busy.value && draft.value.questions.any { it.problem() == null },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = deep
                    ),
                    content = {
                        val titleFontSize = 15.sp
                        val textModifier = Modifier
                        val iconSize = 20.dp
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            // While busy, the spinner replaces the check icon, and both use
                            // iconSize; the button is also disabled then.
                            if (busy.value) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(iconSize), strokeWidth = 2.dp
                                )
                            } else {
                                Icon(
                                    Icons.Filled.Check,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .padding(end = 6.dp)
                                        .size(iconSize),
                                    tint = titleColour(
                                        globalSettings.isDarkTaskColour,
                                        problems > 0
                                    )
                                )
                            }
                            // The text colour also reflects busy, whereas the icon's tint reflects
                            // only whether problems remain.
                            Text(
                                stringResource(R.string.action_save),
                                fontSize = titleFontSize,
                                modifier = textModifier,
                                color = titleColour(globalSettings.isDarkTaskColour, problems > 0 || busy.value)
                            )
                        }
                    }
                )
            }
        }
}

}
