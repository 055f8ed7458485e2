/*
 * Exposes the view model's dismissSecuritySetup as a plain no-argument callback.
 */
package ru.lannerel.journalteacher

/**
 * The bound reference keeps this vm instance; each call dismisses on it.
 */
internal fun SecuritySetupDismiss(vm: MainViewModel): () -> Unit = vm::dismissSecuritySetup
