package com.oblavan.app.ui

import com.oblavan.app.MainViewModel

/**
 * Each invocation asks the view model to refresh SRI invoices.
 */
private class RefreshSriInvoicesAction(private val viewModel: MainViewModel) : Function0<Unit> {
    override fun invoke(): Unit {
        viewModel.refreshSriInvoices()
        return Unit
    }
}
