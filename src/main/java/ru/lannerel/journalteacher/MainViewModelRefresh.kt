package ru.lannerel.journalteacher

/**
 * Adapts viewModel.refresh to a plain () -> Unit callback; each invoke calls refresh once.
 */
private class MainViewModelRefresh(private val viewModel: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.refresh()
    }
}
