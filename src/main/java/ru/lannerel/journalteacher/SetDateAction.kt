/*
 * No-argument callback that sets the view model's date to the fixed date captured at construction.
 */
package ru.lannerel.journalteacher

import java.time.LocalDate

internal class SetDateAction(
    private val model: MainViewModel,
    private val date: LocalDate
) : Function0<Unit> {
    override fun invoke() {
        model.setDate(date)
    }
}
