/*
 * Draws one banner row for a task draft inside a lazy list, in one of two styles depending on
 * readOnly: a warning-coloured lock banner with a copy button, or a soft blue banner with a
 * sparkle icon and no action. Both styles show the draft's source text. Composition reads
 * draft.value and busy.value, so changes to either state redraw the row. The read-only branch is
 * the only one that calls into the view model.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The two state holders come from the caller, so the banner follows their current values.
 */
internal class TaskBuilderItem(val readOnly: Boolean, val vm: MainViewModel, val draft: MutableState<TaskDraft>, val busy: State<Boolean>) {
    // Read-only tasks get a lock banner with a button that copies the task into the user's own tasks.
    @Composable
    operator fun LazyItemScope.invoke() {
        val readOnly = readOnly
        if (readOnly) {
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(warnBg).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Lock, null, modifier = Modifier.size(18.dp), tint = warn)
                Spacer(Modifier.width(8.dp))
                // weight(1f) lets the source text take the width the icon and button leave, which
                // pushes the button to the right edge.
                Text(text = draft.value.source, modifier = Modifier.weight(1f), color = warn, fontSize = 12.sp)
                val vm = vm
                val draft = draft
                // The id is read from draft.value when the button is clicked, not when the row is
                // drawn. The completion callback is empty, so this row does nothing after the
                // copy. The button is disabled while busy.value is true.
                TextButton(onClick = { vm.copyTaskToMine(draft.value.id) {} }, enabled = !busy.value) {
                    Text("Копировать себе", color = warn, fontSize = 12.sp)
                }
            }
        } else {
            // In the editable style the row shows only the source text and has no button.
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(softBlue).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.AutoAwesome, null, modifier = Modifier.size(18.dp), tint = deep3)
                Spacer(Modifier.width(8.dp))
                Text(text = draft.value.source, modifier = Modifier.weight(1f), color = deep3, fontSize = 12.sp)
            }
        }
    }
}
