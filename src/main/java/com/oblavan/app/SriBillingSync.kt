package com.oblavan.app

import com.oblavan.app.data.AppConfig
import com.oblavan.app.model.UserRole

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class SriBillingSync(private val scope: CoroutineScope,
    private val viewModel: MainViewModel,) : FlowCollector<Boolean> {
    override suspend fun emit(
    value: Boolean,
) {
    // A false flag or demo mode clears billing data instead of refreshing.
    if (!value || AppConfig.demoMode) {
        viewModel.sriBilling.clear()
    } else {
        runCatching {
            viewModel.sriBilling.refresh()

            // Uses the session role, not a profile; a failed billing refresh also skips invoices.
            if (viewModel._session.value?.role == UserRole.ADMIN) {
                viewModel.sriBilling.refreshInvoices()
            }
        }
    }
}
}
