package ru.lannerel.journalteacher

// The Job returned by logout() is discarded so the reference fits a () -> Unit callback.
internal fun MainViewModelLogout(vm: MainViewModel): () -> Unit = vm::logout
