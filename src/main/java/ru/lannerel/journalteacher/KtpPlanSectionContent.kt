/*
 * Renders one plan's summary card inside a column: counts, approval progress, a remark, check
 * errors and warnings, then one button per permission flag on the plan. Everything the buttons
 * change lives in the MutableState holders passed to the constructor, so the enclosing screen owns
 * that state. The review buttons only record a chosen action, and the redistribute button only
 * raises askRedoState. Submit, withdraw and new edition act at once. Each button is disabled while
 * isBusy(busyState) is true.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.lannerel.journalteacher.data.KtpPlanDto

/**
 * Content of the plan's section card: progress, remarks, check messages
 * and the actions the current user may take on the plan.
 */
internal class KtpPlanSectionContent(
    private val plan: KtpPlanDto,
    private val planState: MutableState<KtpPlanDto?>,
    private val scope: CoroutineScope,
    private val vm: MainViewModel,
    private val planId: Long,
    private val onOpenPlan: (Long) -> Unit,
    private val busyState: MutableState<Boolean>,
    private val actionState: MutableState<String?>,
    private val commentState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val askRedoState: MutableState<Boolean>,
) {
    /**
     * This is a ColumnScope extension, so it must be called from a Column's content and its items
     * stack vertically. It reads the plan fixed at construction, so showing fresher data needs a
     * new instance.
     */
    @Composable
    fun ColumnScope.SectionContent() {
    // This line is always shown; hoursWord picks the word form to match plan.hours.
    Text("${plan.topics} тем · ${plan.hours} ${hoursWord(plan.hours)} · уроков в расписании: ${plan.scheduled}", color = ink2, fontSize = 13.sp)
    // Progress appears only for approved plans. The lag text is appended only when behind is
    // positive. The colour changes separately: with behind 1 the lag shows in good, and from 2 up
    // it shows in warn.
    if (plan.status == "approved") {
        Text(
            "Пройдено ${plan.done} из ${plan.hours} ч." +
                if (plan.behind > 0) " · отставание ${plan.behind} ч." else "",
            modifier = Modifier.padding(top = 4.dp),
            color = if (plan.behind >= 2) warn else good,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
    }
    // A non-blank remark is always shown, but it is coloured bad only when the plan was returned.
    if (plan.comment.isNotBlank()) {
        Text("Замечание: ${plan.comment}", modifier = Modifier.padding(top = 6.dp),
            color = if (plan.status == "returned") bad else ink2, fontSize = 12.sp)
    }
    // Errors are listed before warnings, and any error also disables the submit button below.
    plan.errors.forEach { Text("• $it", modifier = Modifier.padding(top = 4.dp), color = bad, fontSize = 12.sp) }
    plan.warnings.forEach { Text("• $it", modifier = Modifier.padding(top = 4.dp), color = warn, fontSize = 12.sp) }

    // Neither review button calls the view model here; each only stores "return" or "approve"
    // through setAction. Equal weights split the row in half.
    if (plan.can_review) {
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { setAction(actionState, "return") }, modifier = Modifier.weight(1f),
                enabled = !isBusy(busyState), colors = ButtonDefaults.outlinedButtonColors(contentColor = bad),
                border = BorderStroke(1.dp, bad)) { Text("Вернуть") }
            Button(onClick = { setAction(actionState, "approve") }, modifier = Modifier.weight(1f),
                enabled = !isBusy(busyState), colors = ButtonDefaults.buttonColors(containerColor = good)) { Text("Утвердить") }
        }
    }
    if (plan.can_submit) {
        // Submit sends an empty comment. It is enabled only when the card is not busy and
        // plan.errors is empty.
        Button(onClick = { runPlanAction(planState, vm, actionState, commentState, scope, busyState, planId, errorState, "submit", "") },
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp), enabled = !isBusy(busyState) && plan.errors.isEmpty(),
            colors = ButtonDefaults.buttonColors(containerColor = deep)) { Text("Отправить завучу") }
    }
    if (plan.can_withdraw) {
        // Withdraw uses the same runPlanAction path as submit, with action "withdraw" and an empty
        // comment. There is no confirmation step.
        OutlinedButton(onClick = { runPlanAction(planState, vm, actionState, commentState, scope, busyState, planId, errorState, "withdraw", "") },
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp), enabled = !isBusy(busyState)) { Text("Отозвать из проверки") }
    }
    if (plan.can_distribute) {
        // This only sets the flag; the redistribution runs wherever askRedoState is observed.
        OutlinedButton(onClick = { askRedoState.value = true }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            enabled = !isBusy(busyState), colors = ButtonDefaults.outlinedButtonColors(contentColor = deep),
            border = BorderStroke(1.dp, line)) { Text("Перерасставить уроки промежутками") }
    }
    if (plan.can_new_edition) {
        OutlinedButton(
            onClick = {
                setBusy(busyState, true)
                scope.launch {
                    try {
                        // The screen opens the id of the returned new edition, not plan.id.
                        // Nothing opens unless the result is a success.
                        vm.startPlanRedo(plan.id).onSuccess { onOpenPlan(it.id) }
                    } finally { setBusy(busyState, false) }
                }
            },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            enabled = !isBusy(busyState),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = deep),
            border = BorderStroke(1.dp, line),
        ) { Text("Внести изменения → новая редакция") }
        // This hint is shown only together with the new-edition button.
        Text(
            "Утверждённый план не меняется: правки делаются в новой редакции, " +
                "пройденные темы сохранятся.",
            modifier = Modifier.padding(top = 4.dp),
            color = ink3, fontSize = 11.sp,
        )
    }
    }
}
