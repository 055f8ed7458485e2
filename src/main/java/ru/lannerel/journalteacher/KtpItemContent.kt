/*
 * Renders a warning card that lists each class/subject pair in the response's missing_pairs, with
 * a create button beside each one. A button click hands the shared scope, busy flag, view model
 * and openPlan state to createKtpPlan, together with that pair's class and subject ids. Every
 * button reads the same busy flag, so while it is true none of them can start another creation.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.lannerel.journalteacher.data.KtpListResponse

/**
 * openPlan and busy are passed on unchanged to createKtpPlan, and this function itself only reads
 * busy.
 */
@Composable
fun KtpItemContent(response: KtpListResponse, scope: CoroutineScope, model: MainViewModel, openPlan: MutableLongState, busy: MutableState<Boolean>) {
    // The clip comes before the background so that the fill follows the rounded corners, and the
    // padding comes after so that the insets sit inside the tinted area.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(warnBg)
            .padding(12.dp),
    ) {
        Text("КТП ещё нет", color = warn, fontWeight = FontWeight.Bold)
        Text(
            "Создайте план и добавьте темы вручную или загрузите файл Excel/CSV/Word с колонками «№», «Тема», «Часы». Затем отправьте на проверку — после утверждения темы встанут на уроки сами.",
            modifier = Modifier.padding(top = 3.dp, bottom = 4.dp),
            color = ink2,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
        // One row per class/subject pair that still has no plan
        response.missing_pairs.forEach { m ->
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title take the remaining width, which keeps the button at
                // the row's end.
                Text(m.title, modifier = Modifier.weight(1f), color = ink, fontSize = 14.sp)
                // The lambda captures m, so each button sends its own pair's ids.
                OutlinedButton(
                    enabled = !busy.value,
                    onClick = { createKtpPlan(scope, busy, model, openPlan, m.class_id, m.subject_id) },
                    border = BorderStroke(1.dp, warn),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = warn),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                ) { Text("Создать", fontWeight = FontWeight.Bold, fontSize = 13.sp) }
            }
        }
    }
}
