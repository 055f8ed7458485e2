/*
 * Shows the class sheet for the current class data and hands the view model the class and period
 * ids to refresh.
 */
package ru.lannerel.journalteacher

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.lannerel.journalteacher.data.MyClassResponse

internal class ModernMoreMyClassSheet(
    private val vm: MainViewModel,
    private val myClass: State<MyClassResponse?>,
) {
    @Composable
    operator fun invoke() {
        // The ids chosen in the sheet are forwarded unchanged to refreshMyClass, so the new data
        // arrives back through the myClass state.
        MyClassNativeSheet(
            myClass.value,
            remember(vm) {
                { classId: Long, periodId: Long ->
                    vm.refreshMyClass(classId, periodId)
                }
            },
            withBackHandler = false,
        )
    }
}
