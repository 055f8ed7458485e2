/*
 * Wraps MainViewModel.disableAppLock as a no-argument function object and reports the bound
 * reference as its function delegate.
 */
package ru.lannerel.journalteacher

import kotlin.jvm.internal.FunctionAdapter

internal class DisableAppLockReference(private val receiver: MainViewModel) : () -> Unit,
    FunctionAdapter {
    override fun invoke() {
        receiver.disableAppLock()
    }

    override fun getFunctionDelegate(): Function<*> =
        receiver::disableAppLock
}
