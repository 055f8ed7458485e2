/*
 * Click handler that opens a check by writing its id into shared Compose state.
 */
package ru.lannerel.journalteacher

import androidx.compose.runtime.MutableLongState
import ru.lannerel.journalteacher.data.DiaryCheckDto

class CheckOpenAction(
    private val c: DiaryCheckDto,
    private val openCheck: MutableLongState,
) : () -> Unit {
        override fun invoke() { openCheck.longValue = c.id }
}
