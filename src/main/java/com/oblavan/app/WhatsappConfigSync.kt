package com.oblavan.app

import com.oblavan.app.data.AppConfig
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.model.WhatsAppAiConfiguration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class WhatsappConfigSync(private val scope: CoroutineScope,
    private val viewModel: MainViewModel,) : FlowCollector<Pair<UserProfile?, Boolean>> {
    override suspend fun emit(
    value: Pair<UserProfile?, Boolean>,
) {
    val (profile, enabled) = value

    // Non-admins, a disabled flag or demo mode reset the configuration to its defaults.
    if (
        profile?.role != UserRole.ADMIN ||
        !enabled ||
        AppConfig.demoMode
    ) {
        viewModel._whatsappAiConfiguration.value =
            WhatsAppAiConfiguration()
    } else {
        // A failed refresh is swallowed and does not reset the configuration here.
        runCatching {
            viewModel.refreshWhatsappConfigurationNow()
        }
    }
}
}
