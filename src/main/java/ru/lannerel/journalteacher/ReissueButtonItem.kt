/*
 * Renders a full-width button in a lazy list item that, when tapped, passes the issue, onDone and
 * the current values of every reissue setting state to vm.reissue. The states are read only at
 * click time, so the call carries whatever the settings hold at that moment.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.lannerel.journalteacher.data.IssueDto

@Composable
fun LazyItemScope.ReissueButtonItem(
    datesOk: Boolean,
    missing: Int,
    vm: MainViewModel,
    issue: IssueDto,
    opens: MutableState<String>,
    closes: MutableState<String>,
    minutes: MutableIntState,
    attempts: MutableIntState,
    shuffle: MutableState<Boolean>,
    showAnswers: MutableState<Boolean>,
    strict: MutableState<Boolean>,
    oneByOne: MutableState<Boolean>,
    onlyMissing: MutableState<Boolean>,
    hideOld: MutableState<Boolean>,
    onDone: () -> Unit,
    busy: State<Boolean>
) {
    // Disabled while the dates are invalid, while busy, or when onlyMissing is on and missing is
    // 0; for example, valid dates with onlyMissing true and missing 0 give false.
    val enabled = datesOk &&
            !busy.value &&
            (!onlyMissing.value || missing > 0)

    // The keys are the state holders, not their values, so the lambda survives value changes yet
    // still reads fresh values when invoked.
    val onClick: () -> Unit = remember(
        vm,
        issue,
        opens,
        closes,
        minutes,
        attempts,
        shuffle,
        showAnswers,
        strict,
        oneByOne,
        onlyMissing,
        hideOld,
        onDone
    ) {
        {
            // For example, strict true with minutes 0 sends false.
            vm.reissue(
                issue,
                opens.value,
                closes.value,
                minutes.intValue,
                attempts.intValue,
                shuffle.value,
                showAnswers.value,
                // strict mode only makes sense with a time limit
                strict.value && minutes.intValue > 0,
                oneByOne.value,
                onlyMissing.value,
                hideOld.value,
                onDone
            )
        }
    }

    Button(
        onClick = onClick,
        Modifier.fillMaxWidth().height(52.dp),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = deep)
    ) {
        ReissueButtonLabel(
            missing = missing,
            onlyMissing = onlyMissing
        )
    }
}
