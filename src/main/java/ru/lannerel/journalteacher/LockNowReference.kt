/*
 * Wraps MainViewModel.lockNow as a plain () -> Unit and returns receiver::lockNow as its function
 * delegate.
 */
package ru.lannerel.journalteacher

import kotlin.jvm.internal.FunctionAdapter

internal class LockNowReference(private val receiver: MainViewModel) : () -> Unit,
    FunctionAdapter {
    override fun invoke() {
        receiver.lockNow()
    }

    override fun getFunctionDelegate(): Function<*> =
        receiver::lockNow
}
